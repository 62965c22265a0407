/*
 * Binds a native C++ RTP audio channel to Java through JavaCPP, so almost every method is a native
 * call on the C++ object that this Java object points to. Instances come from the nested Factory,
 * which takes a Java Mode, converts it with toCpp() and hands the native value to a private native
 * build, and the channel is released again through Factory.destroy. Other public wrappers follow
 * the same pattern: they convert a Java enum to its native counterpart and forward to a private
 * native overload. The TelEventMode enum calls native code in its constructor, so the native
 * library must be usable before that enum is first touched.
 */
package com.minovex.instavoip.ve;

import com.minovex.instavoip.VoiceEngine;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Use the RtpAudioChannel for VoIP sessions to send and receive packeted payloads by connecting to
 * an RTP endpoint.
 */
@Namespace("minovex::instavoip::ve")
@Name("IRtpAudioChannel")
@Platform(include="ive_api_ve_channel_rtp_audio.h")
public class RtpAudioChannel extends AudioChannel
{
    /**
     * Kept protected so Java code never constructs a channel directly; usable instances are
     * returned by Factory.build.
     */
    protected RtpAudioChannel() {}

    /**
     * Holds only static entry points for creating and releasing native channels.
     */
    public static class Factory extends Pointer
    {
        /**
         * Calls the three-argument native overload, which takes no RTCP port; the mode is first
         * converted to the native _Mode object, which is passed by reference.
         */
        public static RtpAudioChannel build(Mode mode, String localAddress, int localRtpPort)
        {
            return build(mode.toCpp(), localAddress, localRtpPort);
        }

        /**
         * Same conversion as the shorter overload, but the RTCP port is given explicitly.
         */
        public static RtpAudioChannel build(Mode mode, String localAddress, int localRtpPort, int localRtcpPort)
        {
            return build(mode.toCpp(), localAddress, localRtpPort, localRtcpPort);
        }

        /**
         * The cast selects the native destroy(RtpAudioChannel) overload; without it this call
         * would resolve back to this method and recurse. Passing an AudioChannel of another
         * concrete type throws ClassCastException before any native code runs.
         */
        public static void destroy(AudioChannel channel)
        {
            destroy((RtpAudioChannel) channel);
        }


        /**
         * Private natives that take the already converted native mode; callers reach them only
         * through the public Mode overloads above.
         */
        private static native RtpAudioChannel build(@ByRef _Mode mode, String localAddress, int localRtpPort);
        private static native RtpAudioChannel build(@ByRef _Mode mode, String localAddress, int localRtpPort, int localRtcpPort);
        public native static void destroy(RtpAudioChannel channel);
    }

    /**
     * Converts the Java enum to its cached native object and forwards it to the private native
     * overload.
     */
    public void setTelEventMode(TelEventMode telEventMode)
    {
        setTelEventMode(telEventMode.toCpp());
    }

    /**
     * Converts the Java codec to its native _Codec and forwards to the private native overload,
     * which binds that codec to the given payload type.
     */
    public void setPacketPayloadMapping(@ByRef AudioCodecInfo.Codec codec, int payload)
    {
        setPacketPayloadMapping(codec.toCpp(), payload);
    }

    public native void connect(String address, int port);

    /**
     * Overload that sets the peer's RTCP port explicitly instead of giving only one port.
     */
    public native void connect(String address, int rtpPort, int rtcpPort);

    @Override
    public native void addToNameServer(String name);

    public native void configureJitterBuffer(int minDelay, int maxDelay);
    public native void configureSrtpEncryptionOptions(boolean encryptHeader, boolean authenticatePayload, boolean duplicatePackets);

    public native void disableRtpPayloadCallbacks();
    public native void disableSrtpReplayProtection();

    public native void enableRtpPayloadCallbacks();
    public native void enableSrtp(boolean encryptPayload);

    @Override
    @Name("operator==")
    public native boolean equals(AudioChannel audiochannel);

    public native String getPeerAddress();
    public native int getPeerRtcpPort();
    public native int getPeerRtpPort();
    @Override
    public native int getRxSignalStrengthDb();
    @Override
    public native int getRxVadVoiceThresholdDb();
    @Override
    public native int getTxKeepAlivePacketCount();
    @Override
    public native int getTxKeepAlivePacketInterval();
    @Override
    public native int getTxSignalStrengthDb();
    @Override
    public native int getTxToneGain();
    @Override
    public native int getTxVadVoiceThresholdDb();
    @Override
    public native int getVolumeRx();
    @Override
    public native int getVolumeTx();

    public native boolean isMulticast();
    @Override
    public native boolean isRunning();
    @Override
    public native boolean isRxMuted();
    @Override
    public native boolean isTxMuted();

    public native void loadPacketPayloadDefaultMappings();
    @Override
    public native void muteRx(boolean bMute);
    @Override
    public native void muteTx(boolean bMute);

    @Override
    public native int packetRxSize();
    @Override
    public native int packetTxSize();
    @Override
    public native void playTone(String peerName) throws Exception;
    @Override
    public native void queueBuffer(byte[] buffer, int numSamples, String format);
    @Override
    public native void queueFile(String file);
    @Override
    public native void removeFromNameServer();
    @Override
    @ByRef
    public native AudioCodecInfo rxCodec();

    public native void setInitialParameters(@Cast("unsigned int") int initialSsrc, @Cast("unsigned short") short initalSequenceNumber);

    public native void setPacketPayload(int payloadType);

    public native void setPacketRate(int millisecs);

    public native void setPriority(int priority);
    @Override
    public native void setRxCodec(@ByRef AudioCodecInfo._Codec codec);
    @Override
    public native void setRxCodec(@ByRef AudioCodecInfo codec);

    @Override
    public native void setRxVadVoiceThresholdDb(int DB);

    public native void setSrtpLocalKey(SrtpNamedKey key);
    public native void setSrtpPeerKey(SrtpNamedKey key);

    public native void setTelEventPayload(int payloadType);

    @Override
    public native void setTxCodec(@ByRef AudioCodecInfo._Codec codec);
    @Override
    public native void setTxCodec(@ByRef AudioCodecInfo codec);

    @Override
    public native void setTxDtmfLevel(int DB);
    @Override
    public native void setTxDtmfLevel(int DBm0, int frequencyHertz);

    @Override
    public native void setTxKeepAlivePacketCount(int count);

    @Override
    public native void setTxKeepAlivePacketInterval(int millisecs);

    @Override
    public native void setTxToneGain(int DB);

    @Override
    public native void setTxVadVoiceThresholdDb(int DB);
    @Override
    public native void setVolumeRx(int volume);
    @Override
    public native void setVolumeTx(int volume);




    @Override
    protected native void playTone(@ByRef VoiceEngine._Tone tone) throws Exception;

    /**
     * Reached only through the public setTelEventMode(TelEventMode), which supplies the cached
     * native value.
     */
    private native void setTelEventMode(@ByRef _TelEventMode value);

    private native void setPacketPayloadMapping(@ByRef AudioCodecInfo._Codec codec, int payloadType);

    @Override@Name("startPlayer")
    protected native void _startPlayer(OnPlaybackEventCallback eventCallback);
    @Override
    public native void stopPlayer();
    @Override@Name("setOnVadChangeListener")
    protected native void _setOnVadChangeListener(OnVadChangeCallback callback);
    @Override
    protected native void changeStreamMode(@ByRef AudioChannel._Mode value);
    @Override
    protected native boolean isFlagSet(@ByRef AudioChannel._Flag flag);
    @Override
    protected native void setFlag(@ByRef AudioChannel._Flag flag);
    @Override
    protected native void clearFlag(@ByRef AudioChannel._Flag flag);
    @Override@Name("setOnNamedEventListener")
    protected native void _setOnNamedEventListener(OnNamedEventCallback listener);


    public native void startTxDtmf(char digit);

    public native void stopTxDtmf();
    /**
     * Frequency and duration are cast to unsigned int on the native side, while gain stays a
     * signed int.
     */
    @Override
    public native void toneGeneratorStart(@Cast("unsigned int") int frequency, int gain, @Cast("unsigned int") int durationMilliseconds) throws Exception;
    @Override
    public native void toneGeneratorStart(@Cast("unsigned int") int frequency1, int gain1, @Cast("unsigned int") int frequency2, int gain2, @Cast("unsigned int") int durationMilliseconds) throws Exception;
    @Override
    public native void toneGeneratorStop() throws Exception;

    /**
     * Pass encoded buffer
     *
     * @param buffer
     * @param codec
     */
    @Override
    protected native void queueRawBuffer(byte[] buffer, int numBytes, @ByRef AudioCodecInfo._Codec codec);

    /**
     * Pass encoded RawFile
     *
     * @param file
     * @param codec
     */
    @Override
    protected native void queueRawFile(String file, @ByRef AudioCodecInfo._Codec codec);
    @Override
    @ByRef
    public native AudioCodecInfo txCodec();
    @Override
    public native String type();


    /**
     * Native enum value type. Java code only obtains instances through valueOf, which returns a
     * const reference, and reads them through value().
     */
    @Name("TelEventMode")
    public static class _TelEventMode extends Pointer
    {
        @ByRef @Const
        public native static _TelEventMode valueOf(int value);
        public native int value();
    }

    /**
     * Each constant converts its number to the native object once, in the constructor, and caches
     * it. toCpp() then returns that same native object on every call.
     */
    public enum TelEventMode
    {
        NONE(0),
        IN_BAND(1),
        OUT_OF_BAND(2),
        BOTH(3)
        ;

        TelEventMode(int value)
        {
            _value = _TelEventMode.valueOf(value);
        }

        private final _TelEventMode _value;

        /**
         * Reads the number back from the native object rather than from a stored Java int.
         */
        public int value()
        {
            return _value.value();
        }

        public _TelEventMode toCpp()
        {
            return _value;
        }

    }
}
