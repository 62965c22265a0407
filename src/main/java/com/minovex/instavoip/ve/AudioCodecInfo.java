/*
 * Wraps a native audio codec descriptor through JavaCPP so Java code can look one up, read its
 * names and packet rate, and compare it with another codec. The nested Codec enum mirrors the
 * native Codec values. Each constant keeps a native _Codec handle, and toCpp() supplies that
 * handle to the private native overloads. type() turns a native handle back into a constant by
 * scanning values().
 */
package com.minovex.instavoip.ve;

/**
 * audio codec data object
 */
@org.bytedeco.javacpp.annotation.Name("IAudioCodecInfo")
@org.bytedeco.javacpp.annotation.Namespace("minovex::instavoip::ve")
@org.bytedeco.javacpp.annotation.Platform(include = "ive_api_ve_codecinfo.h")
public class AudioCodecInfo extends org.bytedeco.javacpp.Pointer
{
    protected
    AudioCodecInfo(){}

    public Codec
    type()
    {
        // A native value with no matching constant comes back as INVALID rather than null, so
        // callers can switch on the result directly.
        return Codec.valueOf(_type());
    }

    @org.bytedeco.javacpp.annotation.ByRef
    @org.bytedeco.javacpp.annotation.Const
    @org.bytedeco.javacpp.annotation.Name("type")
    private native _Codec
    _type();

    /**
     * Private overload that takes the native codec by reference. Java callers reach it only
     * through find(Codec), which converts the enum with toCpp().
     */
    @org.bytedeco.javacpp.annotation.ByRef
    private native static AudioCodecInfo
    find(@org.bytedeco.javacpp.annotation.ByRef
         _Codec codec);

    public static AudioCodecInfo
    find(Codec codec)
    {
        return find(codec.toCpp());
    }

    /** returns the codec algorithm name.*/
    public native /* const char* */ String
    algorithm();

    public native String
    name();

    /** frame packet rate.*/
    public native int
    packetRate();
    public native void
    setPacketRate(int rate);

    /**
     * Maps to the native operator==. It overloads Object.equals instead of overriding it, so
     * hash-based collections and callers of Object.equals do not reach it.
     */
    @org.bytedeco.javacpp.annotation.Name("operator==")
    public native boolean
    equals(AudioCodecInfo other);

    @org.bytedeco.javacpp.annotation.Name("operator==")
    private native boolean
    equals(@org.bytedeco.javacpp.annotation.ByRef _Codec codec);

    public boolean
    equals(Codec codec)
    {
        return equals(codec.toCpp());
    }

    @org.bytedeco.javacpp.annotation.Name("Codec")
    public static class _Codec
            extends org.bytedeco.javacpp.Pointer
    {
        @org.bytedeco.javacpp.annotation.ByRef @org.bytedeco.javacpp.annotation.Const public static native _Codec valueOf(int value);
        public native int value();
    }

    /**
     * Provides the media sub-types for an audio stream.
     */
    public enum Codec
    {
        INVALID(0),
        G711U(1),	/* pt=0 PCMU */
        G711A(2),	/* pt=8 PCMA */
        G722(3),	/* pt=9 aka G.722 64Kbps */
        G723_1(4),
        UNKNOWN5(5),
        G726_16(6),
        G726_24(7),
        G726_32(8),
        G726_40(9),
        G729(10),
        DVI4(11),
        DVI4_WB(12),
        TDVC(13),
        T38(14),
        GSM(15),
        SPEEX(16),
        SPEEX_FEC(17),	/* speex with embedded FEC */
        SPEEX_WB(18),
        SPEEX_WB_FEC(19),
        ILBC30(20),
        TEL_EVENT(21),	/* telephone event */
        G722_1(22),
        G722_2(23),
        BV_32(24),
        BV_32_FEC(25),
        L16_PCM(26),	/* 16-bit linear mono pcm */
        L16_PCM_WB(27),
        L16_PCM_UWB(28),
        SPEEX_UWB(29),
        DVI4_UWB(34),
        G728(35),
        ILBC20(36),
        L16_PCM_CD(37),	/* 16-bit linear stereo pcm */
        L16_PCM_LE(38),	/* 16-bit linear mono pcm little endian */
        L16_PCM_LE_WB(39),
        L16_PCM_LE_UWB(40),
        L16_PCM_LE_CD(41),	/* 16-bit linear stereo pcm little endian */
        AAC_TCC(42),
        SILK_NB(43),	/* Silk 8 kHz */
        SILK_WB(44),	/* Silk 16 kHz */
        OPUS(45),
        ;

        private final _Codec _value;
        /**
         * Each constant fetches its native counterpart once, when the enum is initialised. value()
         * then reads the number back from that native object.
         */
        private Codec(int value) {_value = _Codec.valueOf(value);}
        public int
        value() {return _value.value();}
        public _Codec
        toCpp() {return _value;}

        public static Codec
        valueOf(int value)
        {
            // Linear scan over every constant. A number with no constant, for example 30 (nothing
            // is defined between 29 and 34), falls through to INVALID.
            for (Codec codec : values()) { if (codec.value() == value) {return codec;}}
            return INVALID;
        }
        public static Codec
        valueOf(_Codec value)
        {
            // Same scan as valueOf(int), but it compares against the number read from the native
            // handle.
            for (Codec codec : values()) { if (codec.value() == value.value()) {return codec;}}
            return INVALID;
        }
    }
}
