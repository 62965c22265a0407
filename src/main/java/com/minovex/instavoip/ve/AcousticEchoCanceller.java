package com.minovex.instavoip.ve;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Installs the software acoustic echo canceller (AudioChannel.EchoCanceller.AEC) into the voice
 * engine.
 */
@Namespace("minovex::instavoip::ve")
@Name("AcousticEchoCanceller")
@Platform(include="ive_api_ve_aec.h")
public class AcousticEchoCanceller extends Pointer
{
    protected AcousticEchoCanceller() {}

    /**
     * Call once, after InstaVoIP.init().
     */
    public static native void install();
}
