package com.minovex.instavoip.phonelinemgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * A call on a phone line, as passed to the PhoneLineHandler callbacks. Every callback hands over a
 * new wrapper of the same native call, so no state is kept here.
 * @see com.minovex.instavoip.callmgr.Call
 */
@Namespace("minovex::instavoip")
@Name("IPlmCall")
@Platform(include = "ive_api_plm_call.h")
public class Call extends Pointer
{
    /**
     * Calls are created natively and reach Java through the handler callbacks.
     */
    protected Call() {}

    @Name("operator==")
    public native boolean equals(Call other);

    /**
     * The peer's URI, e.g. "sip:1234@example.com" or "Name &lt;sip:1234@example.com&gt;".
     */
    public native String uri();

    /**
     * The call manager's call behind this line call, or null if there is none.
     */
    public native com.minovex.instavoip.callmgr.Call getCallmgrCall();
}
