package com.minovex.instavoip.ve;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Installs the Speex codec family into the voice engine.
 */
@Namespace("minovex::instavoip::ve")
@Name("CodecSpeex")
@Platform(include="ive_api_ve_codec_speex.h")
public class CodecSpeex extends Pointer
{
    protected CodecSpeex() {}

    /**
     * Adds the codecs to the system codec list. Call once, after InstaVoIP.init().
     */
    public static native void install();
}
