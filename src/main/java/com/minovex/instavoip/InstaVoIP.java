package com.minovex.instavoip;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The root of the engine: one native instance that owns the voice engine, the call manager, the
 * phone line manager and the info subsystem.
 */
@Namespace("minovex::instavoip")
@Name("IInstaVoIP")
@Platform(include = "ive_api_instavoip.h")
public class InstaVoIP extends Pointer {
    /**
     * Obtain the engine through instance().
     */
    protected InstaVoIP() {}

    @ByRef public static native InstaVoIP instance();

    /**
     * The Java enum is converted to its native SamplingRate peer before the JNI call.
     */
    public void init(VoiceEngine.SamplingRate samplingRate) {
        init(samplingRate.toCpp());
    }
    private native void init(@ByRef VoiceEngine._SamplingRate samplingRate);

    public native void cleanUp();

    public native void setUserAgent(String userAgent);

    public native String version();

    @ByRef public native CallManager callManager();

    @ByRef public native PhoneLineManager phoneLineManager();

    @ByRef public native VoiceEngine voiceEngine();

    /**
     * Returned by pointer: null when the engine has no info subsystem.
     */
    public native InfoSubsystem infoSubsystem();
}
