package com.minovex.instavoip.info;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The codec part of the info tree: named lists of preferred codecs ("default" always exists).
 */
@Namespace("minovex::instavoip")
@Name("ICodecManager")
@Platform(include = "ive_api_info_codec_manager.h")
public class CodecManager extends Pointer {
    protected CodecManager() {}

    /**
     * Returns null if no list has that name.
     */
    public native PreferredList findPreferredList(String name);
}
