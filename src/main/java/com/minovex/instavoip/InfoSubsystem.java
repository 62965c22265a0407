package com.minovex.instavoip;

import com.minovex.instavoip.info.CodecManager;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The engine's configuration tree. Children are addressed by dotted paths with [i] for list
 * entries, e.g. "voip.accounts[0].sip.domain".
 */
@Namespace("minovex::instavoip")
@Name("IInfoSubsystem")
@Platform(include = "ive_api_info_subsystem.h")
public class InfoSubsystem extends Pointer {
    protected InfoSubsystem() {}

    /**
     * Returns a copy of the subtree under rootName ("info" is the whole tree) as JSON text. The
     * copy belongs to the returned wrapper.
     */
    @ByVal public native InfoData persistTreeToMemory(String rootName);

    public native void setChild(String path, String value);
    public native void setChild(String path, int value);
    public native void setChild(String path, boolean value);

    /**
     * Returns "" for a missing child.
     */
    public native String getChildString(String path);

    /**
     * Returns defaultValue for a missing or non-numeric child.
     */
    public native int getChildNumber(String path, int defaultValue);

    @ByRef public native CodecManager codecManager();

    /**
     * A block of persisted tree data.
     */
    @Name("InfoData")
    public static class InfoData extends Pointer {
        protected InfoData() {}

        public native String buffer();

        public native int size();
    }
}
