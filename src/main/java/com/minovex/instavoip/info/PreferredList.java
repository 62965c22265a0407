/*
 * Java wrapper for a native codec preference list that exposes the list's name and audio codec
 * list; CodecManager.findPreferredList hands these out by name.
 */
package com.minovex.instavoip.info;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * A named codec preference list, as used by Call.usePreferredList().
 */
@Namespace("minovex::instavoip")
@Name("IPreferredList")
@Platform(include = "ive_api_info_codec_manager.h")
public class PreferredList extends Pointer {
    protected PreferredList() {}

    public native String name();

    @ByRef public native AudioCodecList audioCodecList();
}
