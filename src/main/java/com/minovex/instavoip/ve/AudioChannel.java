package com.minovex.instavoip.ve;

import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.jni.ChannelJniHelper;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * IAudioChannel
 *
 * Audio Media channel interface.
 */
@Name("IAudioChannel")
@Namespace("minovex::instavoip::ve")
@Platform(include = "ive_api_ve_channel.h")
public class AudioChannel extends Pointer
{

    // JNI
    private static HashMap<AudioChannel, OnVadChangeListener> _vadListenerList =
            new HashMap<AudioChannel, OnVadChangeListener>();
    /**
     * Each channel holds at most one listener per kind, because put() replaces any earlier
     * listener for the same channel. HashMap compares keys with Pointer's equals(Object) and
     * hashCode, which look at the native address, not with the equals(AudioChannel) overload
     * below.
     */
    private static HashMap<AudioChannel, OnNamedEventListener> _namedEventListenerList =
            new HashMap<AudioChannel, OnNamedEventListener>();
    private static HashMap<AudioChannel, OnPlaybackEventListener> _playbackListenerList =
            new HashMap<AudioChannel, OnPlaybackEventListener>();

    protected
    AudioChannel() {}

    /**
     * This overload does not override equals(Object), so the listener maps never call it when
     * looking up a channel.
     */
    public boolean
    equals(AudioChannel channel)
    {
        throw new UnsupportedOperationException();
    }

    public native String
    type();

    public AudioCodecInfo
    rxCodec()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The Java enum is converted to its native wrapper before delegating, so a null codec throws
     * NullPointerException here.
     */
    public void
    setRxCodec(AudioCodecInfo.Codec codec)
    { setRxCodec(codec.toCpp()); }

    public void
    setRxCodec(AudioCodecInfo._Codec codec)
    { throw new UnsupportedOperationException(); }

    public void
    setRxCodec(@ByRef AudioCodecInfo codec)
    { throw new UnsupportedOperationException(); }

    public AudioCodecInfo
    txCodec()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The codec is converted with toCpp() first, so a null codec throws NullPointerException
     * before any native call.
     */
    public void
    setTxCodec(AudioCodecInfo.Codec codec)
    { setTxCodec(codec.toCpp()); }

    public void
    setTxCodec(AudioCodecInfo._Codec codec)
    { throw new UnsupportedOperationException(); }

    public void
    setTxCodec(AudioCodecInfo codec)
    { throw new UnsupportedOperationException(); }

    public int
    packetRxSize()
    {
        throw new UnsupportedOperationException();
    }

    public int
    packetTxSize()
    {
        throw new UnsupportedOperationException();
    }

    public boolean
    isRunning()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The mode is converted with toCpp() first, so a null mode throws NullPointerException before
     * any native call.
     */
    public void
    changeStreamMode(Mode mode)
    { changeStreamMode(mode.toCpp()); }

    protected void
    changeStreamMode(@ByRef _Mode mode)
    { throw new UnsupportedOperationException(); }

    /**
     *  Returns true if RX audio is muted.
     */
    public boolean
    isRxMuted()
    {
        throw new UnsupportedOperationException();
    }

    /**
     *  Mutes or unmutes RX audio.
     */
    public void
    muteRx(boolean doMute)
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns true if TX audio is muted.
     */
    public boolean
    isTxMuted()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Mutes or unmutes TX audio.
     */
    public void
    muteTx(boolean doMute)
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Gets the RX volume.
     *
     * @return Volume in dB
     */
    public int
    getVolumeRx()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the RX volume.
     *
     * @param dbLevel Volume in dB
     */
    public void
    setVolumeRx(int dbLevel)
    {
        throw new UnsupportedOperationException();
    }

    public int
    getVolumeTx()
    {
        throw new UnsupportedOperationException();
    }

    public void
    setVolumeTx(int dbLevel)
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Gets the transmit tone gain.
     *
     * @return Gain value in dB
     */
    public int
    getTxToneGain()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the transmit tone gain.
     *
     * @param dbLevel Gain value in dB
     */
    public void
    setTxToneGain(int dbLevel)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the Tx DTMF level.
     *
     * @param dbLevel Level in dB
     */
    public void
    setTxDtmfLevel(int dbLevel)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the Tx DTMF levels for the low and high frequencies.
     *
     * @param lowFrequencyDbLevel  Low freq. level in dB
     * @param highFrequencyDbLevel High freq. level in dB
     */
    public void
    setTxDtmfLevel(int lowFrequencyDbLevel, int highFrequencyDbLevel)
    {throw new UnsupportedOperationException();}

    /**
     * Gets the signal strength of the RX stream.
     *
     * @return Signal strength in dB
     */
    public int
    getRxSignalStrengthDb()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the signal strength of the TX stream.
     *
     * @return Signal strength in dB
     */
    public int
    getTxSignalStrengthDb()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the number of transmit keep-alive packets.
     *
     * @return Packet count
     */
    public int
    getTxKeepAlivePacketCount()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the number of transmit keep-alive packets.
     *
     * @param packetCount number of keep-alive packets
     */
    public void
    setTxKeepAlivePacketCount(int packetCount)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the time between keep-alive packets.
     *
     * @return packet interval
     */
    public int
    getTxKeepAlivePacketInterval()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the time between keep-alive packets.
     *
     * @param packetInterval packet interval
     */
    public void
    setTxKeepAlivePacketInterval(int packetInterval)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the Tx VAD 'is voice' threshold.
     *
     * @return Threshold value in dB
     */
    public int
    getTxVadVoiceThresholdDb()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the Tx VAD 'is voice' threshold.
     *
     * @param dbLevel Threshold value in dB
     */
    public void
    setTxVadVoiceThresholdDb(int dbLevel)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the Rx VAD 'is voice' threshold.
     *
     * @return Threshold value in dB
     */
    public int
    getRxVadVoiceThresholdDb()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the Rx VAD 'is voice' threshold.
     *
     * @param dbLevel Threshold value in dB
     */
    public void
    setRxVadVoiceThresholdDb(int dbLevel)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Enables a signal processing flag on the channel.
     *
     * @param flag
     */
    public void
    setFlag(Flag flag)
    { setFlag(flag.toCpp()); }

    protected void
    setFlag(_Flag flag)
    { throw new UnsupportedOperationException(); }

    /**
     * Every Flag constant except NONE is a single bit, so each set or clear call names exactly one
     * processing feature.
     */
    public void
    clearFlag(Flag flag)
    { clearFlag(flag.toCpp()); }

    protected void
    clearFlag(_Flag flag)
    { throw new UnsupportedOperationException(); }

    public boolean
    isFlagSet(Flag flag)
    { return isFlagSet(flag.toCpp()); }

    protected boolean
    isFlagSet(_Flag flag)
    { throw new UnsupportedOperationException(); }

    /**
     * Plays the given tone on the channel.
     */
    public void
    playTone(VoiceEngine.Tone tone) throws Exception
    { playTone(tone.toCpp()); }

    protected void
    playTone(@ByRef VoiceEngine._Tone tone) throws Exception
    { throw new UnsupportedOperationException(); }

    public void
    playTone(String tone) throws Exception
    { throw new UnsupportedOperationException(); }

    public void
    stopTone() throws Exception
    { throw new UnsupportedOperationException(); }

    public void
    toneGeneratorStart(
            int freq, int level, int dur) throws Exception
    { throw new UnsupportedOperationException(); }

    public void
    toneGeneratorStart(
            int freq1, int level1, int freq2, int level2, int dur) throws Exception
    { throw new UnsupportedOperationException(); }
    public void
    toneGeneratorStop() throws Exception
    { throw new UnsupportedOperationException();
    }

    public void
    setOnVadChangeListener(OnVadChangeListener listener)
    {
        // The listener goes into the map before the native callback is registered, so an event
        // raised during registration can already find it.
        _vadListenerList.put(this, listener);
        // A new callback object is made on every call. It holds no listener itself and looks the
        // listener up by channel each time an event arrives.
        _setOnVadChangeListener(new OnVadChangeJniListener());
    }

    protected void
    _setOnVadChangeListener(OnVadChangeCallback listener)
    { throw new UnsupportedOperationException(); }

    /**
     * Sets the listener for named telephone events on this channel.
     *
     * @param listener listener to notify of named events
     */
    public void
    setOnNamedEventListener(OnNamedEventListener listener)
    {
        _namedEventListenerList.put(this, listener);
        // The listener is stored first, as with VAD, so the native callback can find it from its
        // first event.
        _setOnNamedEventListener(new OnNamedEventJniListener());
    }

    protected void
    _setOnNamedEventListener(OnNamedEventCallback listener)
    { throw new UnsupportedOperationException(); }

    /**
     * Starts the player on this channel.
     *
     * @param listener listener to notify of playback events
     */

    public void
    startPlayer(OnPlaybackEventListener listener)
    {
        // The listener is stored before the player starts, so any playback event raised while
        // starting can be delivered.
        _playbackListenerList.put(this, listener);
        _startPlayer(new OnPlaybackEventJniListener());
    }

    protected void
    _startPlayer(OnPlaybackEventCallback listener)
    { throw new UnsupportedOperationException(); }

    public void
    stopPlayer()
    { throw new UnsupportedOperationException(); }

    public void
    queueFile(String fileName)
    { throw new UnsupportedOperationException(); }

    public void
    queueRawFile(String fileName, AudioCodecInfo.Codec codec)
    { queueRawFile(fileName, codec.toCpp()); }

    protected void
    queueRawFile(String fileName, @ByRef AudioCodecInfo._Codec codec)
    { throw new UnsupportedOperationException(); }

    /**
     * Passes a copy of the bytes from the buffer's position to its limit, leaving the buffer's
     * position as it was: a 4096-byte buffer at position 0 with limit 1000 hands over 1000 bytes.
     */
    public void
    queueBuffer(final ByteBuffer buffer, String handler)
    { byte[] bytes = new byte[buffer.remaining()]; buffer.duplicate().get(bytes); queueBuffer(bytes, bytes.length, handler); }

    public void
    queueBuffer(byte[] buffer, int bufferSize, String handler)
    { throw new UnsupportedOperationException(); }

    /**
     * The same buffer rules as queueBuffer apply: the bytes from position to limit are passed.
     */
    public void
    queueRawBuffer(ByteBuffer buffer, AudioCodecInfo.Codec codec)
    { byte[] bytes = new byte[buffer.remaining()]; buffer.duplicate().get(bytes); queueRawBuffer(bytes, bytes.length, codec.toCpp()); }

    public void
    queueRawBuffer(byte[] buffer, int bufferSize, AudioCodecInfo.Codec codec)
    { queueRawBuffer(buffer, bufferSize, codec.toCpp()); }

    protected void
    queueRawBuffer(byte[] buffer, int bufferSize, @ByRef AudioCodecInfo._Codec codec)
    { throw new UnsupportedOperationException(); }

    /**
     * Names a channel and registers it with the VoiceEngine name server
     *
     * @param name
     */
    public void
    addToNameServer(String name)
    { throw new UnsupportedOperationException(); }

    public void
    removeFromNameServer()
    { throw new UnsupportedOperationException(); }

    @ByRef
    public static native AudioChannel
    findInNameServer(String name);

    @Name("EchoCanceller")
    public static class _EchoCanceller
            extends Pointer
    {
        @ByRef
        @Const
        public static native _EchoCanceller
        valueOf(int value);

        public native int
        value();
    }

    /**
     * Echo Cancellation modes.
     */
    public enum EchoCanceller
    {
        /**
         * Numbering starts at 1 with no zero value, so NONE here is 1, unlike the other enums in
         * this class.
         */
        NONE(1),
        AEC(2),
        LEC(3),
        ;

        private final _EchoCanceller _value;

        /**
         * Building each constant calls the native valueOf, so the native library must be loaded
         * before any of these enums is first used.
         */
        EchoCanceller(int value) {_value = _EchoCanceller.valueOf(value);}

        public int
        value() { return _value.value(); }

        public _EchoCanceller
        toCpp() { return _value; }
    }


    @Name("Mode")
    public static class _Mode
            extends Pointer
    {
        @ByRef
        @Const
        public static native _Mode
        valueOf(int value);

        public native int
        value();
    }

    /**
     * Defines the possible stream modes for a {@link AudioChannel}.
     */
    public enum Mode
    {
        /**
         * BOTH is 3, which equals the RX and TX bits combined (1 | 2).
         */
        NONE(0),
        RX(1),
        TX(2),
        BOTH(3),
        ;

        private final _Mode _value;

        Mode(int value) {_value = _Mode.valueOf(value);}

        public int
        value() { return _value.value(); }

        public _Mode
        toCpp() { return _value; }
    }


    @Name("Flag")
    public static class _Flag
            extends Pointer
    {
        @ByRef
        @Const
        public static native _Flag
        valueOf(int value);

        public native int
        value();
    }

    /**
     * Provides the flags for audio signal processing.
     *
     * @see AudioChannel#setFlag
     * @see AudioChannel#clearFlag
     */
    public enum Flag
    {
        /**
         * Receive flags sit in 0x001 to 0x200, transmit flags in 0x1000 to 0x100000, and LOOP_BACK
         * at 0x1000000, so no two groups share a bit.
         */
        NONE(0x00),

    /* Receive Only */
        RX_VAD(0x01),
        RX_GAIN_CONTROL(0x02),
        RX_AUTO_GAIN_CONTROL(0x04),
        RX_DTMF_GENERATE(0x08),
        RX_DTMF_DETECT(0x10),
        RX_DC_BLOCKER(0x20),
        RX_NOISE_SUPPRESSION(0x40),
        RX_EQUALIZER(0x80),
        RX_SINGLE_FREQUENCY_COR(0x100),
        RX_COMFORT_NOISE(0x200),

    /* Transmit Only */
        TX_VAD(0x1000),
        TX_GAIN_CONTROL(0x2000),
        TX_AUTO_GAIN_CONTROL(0x4000),
        TX_DTMF_GENERATE(0x8000),
        TX_CPT_GENERATE(0x10000),
        TX_SIDETONE(0x20000),
        TX_SILENCE_SUPPRESSION(0x40000),
        TX_EQUALIZER(0x80000),
        TX_FIRST_ANALOG_ONLY(0x100000),

    /* Common */
        LOOP_BACK(0x1000000),
        ;

        private final _Flag _value;

        Flag(int value) {_value = _Flag.valueOf(value);}

        public int
        value() { return _value.value(); }

        public _Flag
        toCpp() { return _value; }

        public static Flag
        valueOf(int value)
        {
            // Only an exact match is found. A combined mask such as RX_VAD | TX_VAD (0x1001), or
            // any unknown value, returns NONE rather than failing.
            for (Flag flag : values()) { if (flag.value() == value) {return flag;}}
            return NONE;
        }

        public static Flag
        valueOf(_Flag value)
        {
            for (Flag flag : values()) { if (flag.value() == value.value()) {return flag;}}
            return NONE;
        }
    }

    /**
     * allocate() creates the native stub that native code calls, and the stub forwards to call().
     * Subclasses override call() to handle the event in Java.
     */
    protected class OnVadChangeCallback extends FunctionPointer
    {
        protected OnVadChangeCallback() { allocate(); }

        private native void allocate();

        protected native void call(AudioChannel channel, @Cast("bool") boolean isVadSet);
    }

    protected class OnVadChangeJniListener extends OnVadChangeCallback
    {
        protected OnVadChangeJniListener(){super();}

        @Override
        protected void
        call(AudioChannel channel, boolean isVadSet)
        {
            // restore the concrete channel type before the listener lookup
            channel = ChannelJniHelper.fixChannelType(channel);

            // A channel with no listener registered, or one registered as null, silently drops the
            // event.
            OnVadChangeListener listener = _vadListenerList.get(channel);
            if (listener != null) { listener.OnVadChange(channel, isVadSet); }
        }
    }

    /**
     * Receives voice activity changes for a channel.
     */
    public static abstract class OnVadChangeListener
    {
        public abstract void OnVadChange(AudioChannel channel, boolean isVadSet);
    }

    public class OnNamedEventCallback extends FunctionPointer
    {
        protected OnNamedEventCallback() { allocate(); }

        private native void allocate();

        protected native void call(AudioChannel channel, @ByRef @Const _NamedEventType type,
                                   @ByRef @Const _NamedEventSource source, @Cast("char") char value);
    }

    public class OnNamedEventJniListener extends OnNamedEventCallback
    {
        public OnNamedEventJniListener(){super();}

        @Override
        protected void
        call(
                AudioChannel channel, _NamedEventType eventType,
                _NamedEventSource eventSource, char eventValue)
        {
            // restore the concrete channel type before the listener lookup
            channel = ChannelJniHelper.fixChannelType(channel);

            OnNamedEventListener listener = _namedEventListenerList.get(channel);
            // Native type or source values with no matching constant arrive as NONE, not as an
            // error.
            if (listener != null) { listener.OnNamedEvent(channel, NamedEventType.valueOf(eventType),
                                                          NamedEventSource.valueOf(eventSource), eventValue);
            }
        }
    }

    public static abstract class OnNamedEventListener
    {
        public abstract void OnNamedEvent(AudioChannel channel, NamedEventType type, NamedEventSource source, char value);
    }

    public class OnPlaybackEventCallback extends FunctionPointer
    {

        protected OnPlaybackEventCallback() { allocate(); }

        private native void allocate();

        protected native void call(AudioChannel channel, @ByRef @Const _PlaybackEvent event);

    }

    public class OnPlaybackEventJniListener extends OnPlaybackEventCallback
    {
        public OnPlaybackEventJniListener(){super();}

        @Override
        protected void
        call(AudioChannel channel, _PlaybackEvent eventType)
        {
            // restore the concrete channel type before the listener lookup
            channel = ChannelJniHelper.fixChannelType(channel);

            OnPlaybackEventListener listener = _playbackListenerList.get(channel);
            // A playback code with no matching constant arrives as ERROR_ABORT.
            if (listener != null) { listener.OnPlaybackEvent(channel, PlaybackEvent.valueOf(eventType)); }
        }
    }

    public static abstract class OnPlaybackEventListener
    {
        /**
         * @param channel channel the event belongs to
         * @param type    PlaybackEvent enum specifying the notification type
         */
        public abstract void OnPlaybackEvent(AudioChannel channel, PlaybackEvent type);
    }

    /**
     * Contains the named event source types.
     */
    @Name("NamedEventSource")
    public static class _NamedEventSource
            extends Pointer
    {
        @ByRef
        @Const
        public static native _NamedEventSource
        valueOf(int value);

        public native int
        value();
    }

    /**
     * Contains the named event source types.
     */
    public enum NamedEventSource
    {
        /**
         * The source bits (0x10000 and 0x20000) are separate from the DTMF type bit (0x1000000),
         * so a type and a source combine without overlap, e.g. DTMF | DIGITAL = 0x01020000.
         */
        NONE(0x00000000),
        ANALOG(0x00010000),
        DIGITAL(0x00020000),
        ;

        private final _NamedEventSource _value;

        NamedEventSource(int value) {_value = _NamedEventSource.valueOf(value);}

        public int
        value() { return _value.value(); }

        public _NamedEventSource
        toCpp() { return _value; }

        public static NamedEventSource
        valueOf(int value)
        {
            for (NamedEventSource source : values()) { if (source.value() == value) {return source;}}
            return NONE;
        }

        public static NamedEventSource
        valueOf(_NamedEventSource value)
        {
            for (NamedEventSource source : values()) { if (source.value() == value.value()) {return source;}}
            return NONE;
        }
    }

    /**
     * Contains the named event types.
     */
    @Name("NamedEventType")
    public static class _NamedEventType
            extends Pointer
    {
        @ByRef
        @Const
        public static native _NamedEventType
        valueOf(int value);

        public native int
        value();
    }

    /**
     * Contains the named event types.
     */
    public enum NamedEventType
    {
        NONE(0x00000000),
        DTMF(0x01000000),
        ;

        private final _NamedEventType _value;

        NamedEventType(int value) {_value = _NamedEventType.valueOf(value);}

        public int
        value() { return _value.value(); }

        public _NamedEventType
        toCpp() { return _value; }

        public static NamedEventType
        valueOf(int value)
        {
            for (NamedEventType type : values()) { if (type.value() == value) {return type;}}
            return NONE;
        }

        public static NamedEventType
        valueOf(_NamedEventType value)
        {
            for (NamedEventType type : values()) { if (type.value() == value.value()) {return type;}}
            return NONE;
        }
    }

    @Name("PlaybackEvent")
    public static class _PlaybackEvent
            extends Pointer
    {
        @ByRef
        @Const
        public static native _PlaybackEvent
        valueOf(int value);

        public native int
        value();
    }

    /**
     * Playback notification types; negative values are errors.
     */
    public enum PlaybackEvent
    {
        /**
         * Errors are grouped by range: I/O errors run from -100 to -96 and format errors from -80
         * to -78. ERROR_ABORT is -1, and the completion events are positive.
         */
        ERROR_IO(-100),
        ERROR_IO_FILE_SYSTEM(-99),
        ERROR_IO_EOF(-98),
        ERROR_IO_TRUNCATED(-97),
        ERROR_IO_INVALID_EXT(-96),

        ERROR_FORMAT(-80),
        ERROR_FORMAT_INVALID(-79),
        ERROR_FORMAT_UNSUPPORTED(-78),

        ERROR_ABORT(-1),

        CLIP_COMPLETE(1),
        SESSION_COMPLETE(2),
        SESSION_DESTROYED(3),
        ;

        private final _PlaybackEvent _value;

        PlaybackEvent(int value) {_value = _PlaybackEvent.valueOf(value);}

        public int
        value() { return _value.value(); }

        public _PlaybackEvent
        toCpp() { return _value; }

        public static PlaybackEvent
        valueOf(int value)
        {
            for (PlaybackEvent event : values()) { if (event.value() == value) {return event;}}
            // An unmatched value maps to ERROR_ABORT, so an unknown code is reported to listeners
            // as an abort rather than being ignored.
            return ERROR_ABORT;
        }

        public static PlaybackEvent
        valueOf(_PlaybackEvent value)
        {
            for (PlaybackEvent event : values()) { if (event.value() == value.value()) {return event;}}
            return ERROR_ABORT;
        }
    }

    public static class Factory extends Pointer
    {
        public native static void destroy(AudioChannel channel);
    }
}
