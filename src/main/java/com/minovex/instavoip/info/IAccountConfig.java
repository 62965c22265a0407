package com.minovex.instavoip.info;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The configuration node of one account in the info tree (an entry of voip.accounts). The
 * settings common to every account type live here.
 */
@Namespace("minovex::instavoip")
@Name("IAccountConfig")
@Platform(include = "ive_api_info_account_config.h")
public class IAccountConfig extends Pointer {
    protected IAccountConfig() {}

    public native void setLabel(String label);
    public native String label();

    public native void setEnabled(boolean enabled);
    public native boolean isEnabled();

    /**
     * Sets a child of this account's node; the path is relative to the node, e.g. "sip.rport".
     */
    public native void setChild(String path, String value);
    public native void setChild(String path, int value);
    public native void setChild(String path, boolean value);
}
