package com.minovex.instavoip.ve;

import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The audio channel of the local audio device (microphone and speaker). Its type() is "analog".
 * Instances come from ISystemChannelGroup.getMainChannel().
 */
@Namespace("minovex::instavoip::ve")
@Name("IAnalogChannel")
@Platform(include="ive_api_ve_channel_analog.h")
public class AnalogChannel extends AudioChannel
{
    protected AnalogChannel() {}

    @Override
    public native boolean isRunning();
    @Override
    public native boolean isRxMuted();
    @Override
    public native void muteRx(boolean bMute);
    @Override
    public native boolean isTxMuted();
    @Override
    public native void muteTx(boolean bMute);
    @Override
    public native int getVolumeRx();
    @Override
    public native void setVolumeRx(int dbLevel);
    @Override
    public native int getVolumeTx();
    @Override
    public native void setVolumeTx(int dbLevel);

    /**
     * The mode is converted with toCpp() first, so a null mode throws NullPointerException before
     * any native call.
     */
    public void setEchoCancellerMode(EchoCanceller mode)
    {
        setEchoCancellerMode(mode.toCpp());
    }
    private native void setEchoCancellerMode(@ByRef _EchoCanceller mode);

    /**
     * Trades jitter protection for a shorter audio path on the local device.
     */
    public native void enableAudioReduceLatencyMode(boolean enable);
}
