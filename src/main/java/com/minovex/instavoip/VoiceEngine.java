/*
 * Exposes the native voice engine to Java through JavaCPP, so every call on a VoiceEngine object
 * runs native code. The public methods that take a SamplingRate or Tone turn the enum into its
 * native peer (_SamplingRate or _Tone) with toCpp() and then call a private native overload. The
 * tone sheet methods pass the string together with its encoded byte length. The system codec list
 * is a read-only Java Collection whose contents come from native calls, walked through a native
 * CodecIterator.
 */
package com.minovex.instavoip;

import com.minovex.instavoip.ve.AudioCodecInfo;

import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * JavaCPP peer of the native IVoiceEngine in minovex::instavoip. Each Java object wraps a native
 * pointer, and calls are forwarded through JNI.
 */
@Name("IVoiceEngine")
@Namespace("minovex::instavoip")
@Platform(include="ive_api_voice_engine.h")
public class VoiceEngine extends Pointer {
    /**
     * There is no allocator, so Java code gets an engine only as the native reference that
     * instance() returns.
     */
    protected VoiceEngine() { }

    public native static @ByRef VoiceEngine instance();

    public native @ByRef LicenseManager licenseManager();

    public void init(SamplingRate samplingRate)
    {
        init(samplingRate.toCpp());
    }
    private native void init(@ByRef _SamplingRate samplingRate);

    public void init(SamplingRate samplingRate, int poolSize)
    {
        init(samplingRate.toCpp(), poolSize);
    }
    /**
     * poolSize is cast to unsigned int on the native side, so a negative Java int arrives as a
     * large unsigned value.
     */
    private native void init(@ByRef _SamplingRate samplingRate, @Cast("unsigned int") int poolSize);

    public native void sendWakeTick() throws Exception;

    public native void logJitterBufferStats();

    public native int getVoiceEngineTaskThreadId();

    public native void cleanUp();

    public void loadToneSheetsFromMemory(String buffer) {
        // buffer must not be null. The size passed is the length of the encoded bytes that the
        // native side receives.
        loadToneSheetsFromMemoryNative(buffer, buffer.getBytes().length);
    }
    public native void loadToneSheetsFromFile(String filePath);
    /**
     * Same size rule as loadToneSheetsFromMemory, but it calls the native
     * replaceToneSheetsFromMemory entry point.
     */
    public void replaceToneSheetsFromMemory(String buffer) {
        replaceToneSheetsFromMemoryNative(buffer, buffer.getBytes().length);
    }
    public native void replaceToneSheetsFromFile(String filePath);

    /**
     * numberOfBands and filterDescription are passed on unchanged; only the sampling rate is first
     * turned into its native peer.
     */
    public int addEqualizer(String eqName, SamplingRate samplingRate, int numberOfBands, short[] filterDescription) {
        return addEqualizer(eqName, samplingRate.toCpp(), numberOfBands, filterDescription);
    }
    public native void removeEqualizer(int eqId);
    public native void removeEqualizer(String eqName);

    public native @ByRef @Const SystemCodecList systemCodecList();

    /**
     * Each constant resolves its native _SamplingRate when the enum is initialized, so first use
     * of this enum already calls native code.
     */
    public enum SamplingRate {
        NARROWBAND_8_KHZ(80),
        WIDEBAND_16_KHZ(160),
        ULTRA_WIDEBAND_32_KHZ(320),
        CD_AUDIO_48_KHZ(480);

        // Constructor
        private SamplingRate(int samplingRate) {
            _value = _SamplingRate.valueOf(samplingRate);
        }
        private final _SamplingRate _value;
        public int value() {
            return _value.value();
        }
        public _SamplingRate toCpp() {
            return _value;
        }
        /**
         * Linear scan over the constants, comparing against the native value(). An unknown value
         * does not throw but falls back to NARROWBAND_8_KHZ.
         */
        public static SamplingRate valueOf(int value) {
            for (SamplingRate val : SamplingRate.values()) {
                if (val.value() == value) {
                    return val;
                }
            }
            return NARROWBAND_8_KHZ;
        }
    }

    /**
     * Like SamplingRate, each constant looks up its native _Tone peer when the enum is
     * initialized.
     */
    public enum Tone {
        NONE(0),
        DIALTONE(1),
        STUTTER_DIALTONE(2),
        RINGTONE(3),
        RINGBACK(4),
        BUSY(5),
        FAST_BUSY(6),
        OFF_HOOK_ALERT(7),
        OFF_HOOK_ALERT_ALT(8),
        CALL_WAITING(9),
        INVALID_NUMBER(10),
        INVALID_NUMBER_ALT(11);
        private Tone(int tone) {
            _value = _Tone.valueOf(tone);
        }
        public final _Tone _value;
        public int value() {
            return _value.value();
        }
        /**
         * The name comes from the native Tone, not from the Java constant name.
         */
        public String toString() {
            return _value.toString();
        }
        public _Tone toCpp() {
            return _value;
        }
    }

    private native int addEqualizer(String eqName, @ByRef _SamplingRate samplingRate, int numberOfBands, short[] filterDescription);

    @Name("loadToneSheetsFromMemory")
    private native void loadToneSheetsFromMemoryNative(String buffer, int bufferSize);

    @Name("replaceToneSheetsFromMemory")
    private native void replaceToneSheetsFromMemoryNative(String buffer, int bufferSize);

    /**
     * A read-only view of the engine's codecs. Only isEmpty, size, contains and iterator reach
     * native code, and every other Collection method throws UnsupportedOperationException.
     */
    @Name("ISystemCodecList")
    public class SystemCodecList extends Pointer implements Collection<AudioCodecInfo.Codec> {

        public native boolean isEmpty();

        public native int size();

        @Name("contains")
        private native boolean containsCodec(@ByRef AudioCodecInfo._Codec codec);
        /**
         * The argument is cast to AudioCodecInfo.Codec, so passing any other type throws
         * ClassCastException, and null throws NullPointerException when toCpp() is called.
         */
        public boolean contains(Object codec) {
            return containsCodec(((AudioCodecInfo.Codec) codec).toCpp());
        }

        public boolean add(AudioCodecInfo.Codec codec) {
            throw new UnsupportedOperationException();
        }

        public boolean containsAll(Collection<?> arg0) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection<? extends AudioCodecInfo.Codec> codecList) {
            throw new UnsupportedOperationException();
        }

        public boolean remove(Object arg0) {
            throw new UnsupportedOperationException();
        }

        public boolean removeAll(Collection<?> codecList) {
            throw new UnsupportedOperationException();
        }

        public boolean retainAll(Collection<?> arg0) {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            throw new UnsupportedOperationException();
        }

        /**
         * Both toArray forms throw, so library code that copies a collection through toArray (new
         * ArrayList<>(list), for example) fails here; copy with the iterator instead.
         */
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        public <T> T[] toArray(T[] semiSyncService) {
            throw new UnsupportedOperationException();
        }

        @Name("iterator") private native CodecIterator codecIterator();
        /**
         * A for-each loop over this list gets a native CodecIterator through this method.
         */
        public Iterator<AudioCodecInfo.Codec> iterator()  {
            return codecIterator();
        }

        @Name("ICodecIterator")
        public class CodecIterator extends Pointer implements Iterator<AudioCodecInfo.Codec> {
            public native boolean hasNext();
            @Name("next") private native @ByRef @Const AudioCodecInfo._Codec nextCodec();
            public native void destroy();
            /**
             * Each native _Codec is turned into the Java enum through
             * AudioCodecInfo.Codec.valueOf.
             */
            public AudioCodecInfo.Codec next() {
                return AudioCodecInfo.Codec.valueOf(nextCodec());
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Native peers that the Java enums hold. valueOf returns a const reference from the native
     * side.
     */
    @Name("SamplingRate")
    public static class _SamplingRate extends Pointer {
        public native static @ByRef @Const _SamplingRate valueOf(int samplingRate);
        public native int value();
    }

    @Name("Tone")
    public static class _Tone extends Pointer {
        public native static @ByRef @Const _Tone valueOf(int tone);
        public native int value();
        public native String toString();
    }
}
