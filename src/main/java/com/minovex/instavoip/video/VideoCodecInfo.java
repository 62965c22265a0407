/*
 * Java binding for a native video codec description: public methods either map straight to native
 * members or turn the Java Codec and Resolution enums into their native proxies before calling
 * private native overloads. Instances come from create and are released through the static
 * destroy. The nested Codec enum keeps one native _Codec per constant and converts back by
 * matching integer values, falling back to INVALID.
 */
package com.minovex.instavoip.video;

import com.minovex.instavoip.VideoEngine;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * VideoCodecInfo provides properties about an actual codec.
 */
@Name("IVideoCodecInfo")
@Namespace("minovex::instavoip::video")
@Platform(include = "ive_api_video_codecinfo.h")
public class VideoCodecInfo extends Pointer {

    protected VideoCodecInfo(){}

    /**
     * Turns the enum into its cached native proxy and calls the private native factory; pair each
     * result with destroy.
     */
    public static VideoCodecInfo create(Codec type) {
        return create(type.toCpp());
    }

    public static native void destroy(VideoCodecInfo cInfo);

    @Name("operator==")
    public native boolean equals(VideoCodecInfo rhs);

    /**
     * Compares against a codec by passing its native proxy to the native operator== overload for
     * codec values.
     */
    public boolean equals(Codec rhs) {
        return equals(rhs.toCpp());
    }

    public void setCodecResolution(VideoEngine.Resolution resolution) {
        setCodecResolution(resolution.toCpp());
    }

    @Cast("unsigned int")
    public native int getCodecBitrate();

    @Cast("unsigned int")
    public native int getCodecBitrateMax();

    @Cast("unsigned int")
    public native int getCodecBitrateMin();

    @Cast("unsigned int")
    public native int getCodecFramerate();

    @Cast("int")
    public native int getCodecPayloadType();

    /**
     * Returns a const reference to the native resolution rather than a Java-side copy.
     */
    @Const
    @ByRef
    public native VideoEngine._Resolution getCodecResolution();

    /**
     * Maps the native codec back to the enum by integer value, so an unrecognised native value
     * yields INVALID rather than null or an exception.
     */
    public Codec type() {
        return Codec.valueOf(_type());
    }

    public native String algorithm();

    public native String name();

    public native void setCodecBitrate(@Cast("unsigned int") int bitrate);

    public native void setCodecFramerate(int frames);

    public native void setCodecPayloadType(@Cast("int") int pt);

    public native void setCodecResolution(@ByRef @Const VideoEngine._Resolution resolution);

    ////////////////////////////////
    // -- INTERFACE INTERNALS --
    ////////////////////////////////

    @ByRef
    @Const
    @Name("type")
    private native _Codec _type();

    private static native VideoCodecInfo create(@ByRef _Codec _type);

    @Name("operator==")
    private native boolean equals(@ByRef _Codec rhs);


    ////////////////////////////////
    // -- ENUMS --
    ////////////////////////////////

    /** C++ Enum proxy
     * Unsafe to use directly - use the proxy enum values */
    @Name("Codec")
    public static class _Codec extends Pointer {
        public native int value();

        @ByRef
        @Const
        public static native _Codec valueOf(int value);
    }

    /**
     * C++ Enum proxy
     * Codecs supported by InstaVoIP
     */
    public enum Codec {
        /** Invalid codec - an error occured */
        INVALID(0),
        /** MPEG4 */
        MPEG4(1),
        /** H263 1998 */
        H263_1998(2),
        /** H263 */
        H263(3),
        /** H264 */
        H264(4),
        /** I420 */
        I420(5);

        /**
         * Native proxy looked up once when the enum constant is initialised; value() and toCpp()
         * both read from it.
         */
        private final _Codec _value;
        Codec(int value) {
            this._value = _Codec.valueOf(value);
        }

        public int value() {
            return _value.value();
        }
        public _Codec toCpp() {
            return _value;
        }
        /**
         * Linear search over the constants; for example 4 returns H264, while 9 or any other
         * unlisted number returns INVALID.
         */
        public static Codec valueOf(int value) {
            for(Codec codec : values()) {
                if (codec.value() == value) {
                    return codec;
                }
            }
            return INVALID;
        }

        public static Codec valueOf(_Codec codec) {
            for (Codec val : values()) {
                if (val.value() == codec.value()) {
                    return val;
                }
            }
            return INVALID;
        }
    }
}
