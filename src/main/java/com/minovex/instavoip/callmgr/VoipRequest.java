package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * An out-of-dialog or in-dialog SIP request (OPTIONS, INFO, ...), made by Account.newVoipRequest,
 * Account.newSipOptionsRequest or Call.newSipInfoRequest.
 */
@Name("IVoipRequest") @Namespace("minovex::instavoip")
@Platform(include = "ive_api_cm_voip_request.h")
public class VoipRequest extends Pointer {
    protected VoipRequest() {
    }

    public native void send();

    public native void destroy();
}
