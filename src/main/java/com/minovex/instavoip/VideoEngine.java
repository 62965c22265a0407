/*
 * Binds the native video engine singleton, which instance() returns by reference, covering setup
 * for video alone or with voice, system quirk flags, device info and the licence manager. The
 * RenderMode, RenderRotation and Resolution enums each get a native value object per constant at
 * enum initialization and pass it to native code through toCpp. Resolution also reads its int,
 * width and height back from that native object. getResolution asks native code for the resolution
 * of a width and height, then maps the result to a Java constant, with INVALID as the fallback.
 */
package com.minovex.instavoip;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip")
@Name("IVideoEngine")
@Platform(include = "ive_api_video_engine.h")
public class VideoEngine extends Pointer {
    /**
     * Fixed as a constant, and isAndroid() returns it with no runtime platform check.
     */
    private final static boolean isAndroid = true;

    protected VideoEngine() {}
    public static boolean isAndroid() {return isAndroid;}

    /**
     * Passes the voice engine's native sampling-rate object, so a null rate throws
     * NullPointerException here.
     */
    public void initVideoAndVoice(VoiceEngine.SamplingRate samplingRate) {this.initVideoAndVoice(samplingRate.toCpp());}

    /**
     * Goes only from Java to native; with no value() or valueOf(int), there is no way back from a
     * native render mode.
     */
    public enum RenderMode {
        MAINTAIN_RATIO_FILL(0),
        MAINTAIN_2X_RATIO_FILL(1),
        STRETCH_TO_FILL(2),
        CENTER(3);

        private final _RenderMode _value;
        RenderMode(int value) {_value = _RenderMode.valueOf(value);}
        public _RenderMode toCpp() {return _value;}
    }

    /**
     * Public, so callers can use the type that the enum's public toCpp returns.
     */
    @Name("RenderMode")
    public static class _RenderMode extends Pointer {
        @Const @ByRef public static native _RenderMode valueOf(int value);
    }

    public enum RenderRotation {
        ROTATE_DEGREES_0(0),
        ROTATE_DEGREES_90(1),
        ROTATE_DEGREES_180(2),
        ROTATE_DEGREES_270(3);

        private final _RenderRotation _value;
        RenderRotation(int value) {_value = _RenderRotation.valueOf(value);}
        public _RenderRotation toCpp() {return _value;}
    }

    @Name("RenderRotation")
    public static class _RenderRotation extends Pointer {
        @Const @ByRef public static native _RenderRotation valueOf(int value);
    }

    /**
     * The Java side never parses a constant's int. width() and height() ask the native object
     * built from it, and portrait sizes are separate constants with their own ints.
     */
    public enum Resolution {
        INVALID(0x0),
        W128xH96_SQCIF(8388704),
        W160xH120_QQVGA(10485880),
        W176xH144_QCIF(11534480),
        W240xH160_HQVGA(15728800),
        W320xH200_CGA(20971720),
        W320xH240_QVGA(20971760),
        W352xH288_CIF(23068960),
        W352xH480(23069152),
        W352xH576(23069248),
        W400xH240_WQVGA(26214640),
        W480xH320_HVGA(31457600),
        W640xH480_VGA(41943520),
        W704x480(46137824),
        W704xH576_4CIF(46137920),
        W720xH480(47186400),
        W720xH576(47186496),
        W768xH576_PAL(50332224),
        W800xH480_WVGA(52429280),
        W854xH480_WVGA(55968224),
        W800xH600_SVGA(52429400),
        W960xH720_SMPTE(62915280),
        W1024xH600_WSVGA(67109464),
        W1024xH768_XGA(67109632),
        W1152xH768(75498240),
        W1280xH720_HD720(83886800),
        W1280xH768_WXGA(83886848),
        W1280xH800_WXGA(83886880),
        W1280xH854(83886934),
        W1280xH960(83887040),
        W1280xH1024_SXGA(83887104),
        W1408x960(92275648),
        W1366xH768(89522944),
        W1400xH1050_SXGAPLUS(91751450),
        W1408xH1152_16CIF(92275840),
        W1440xH900(94372740),
        W1440xH960(94372800),
        W1440xH1080_HDV(94372920),
        W1600xH1200_UXGA(104858800),
        W1680xH1050_WSXGAPLUS(110101530),
        W1920xH1080_HD1080(125830200),
        W1920xH1200_WUXGA(125830320),
        W2048xH1024(134218752),
        W2048xH1080(134218808),
        W96xH128_SQCIF(6291584),
        W120xH160_QQVGA(7864480),
        W144xH176_QCIF(9437360),
        W160xH240_HQVGA(10486000),
        W200xH320_CGA(13107520),
        W240xH320_QVGA(15728960),
        W288xH352_CIF(18874720),
        W480xH352(31457632),
        W576xH352(37749088),
        W240xH400_WQVGA(15729040),
        W320xH480_HVGA(20972000),
        W480xH640_VGA(31457920),
        W480x704(31457984),
        W576xH704_4CIF(37749440),
        W480xH720(31458000),
        W576xH720(37749456),
        W576xH768_PAL(37749504),
        W480xH800_WVGA(31458080),
        W480xH854_WVGA(31458134),
        W600xH800_SVGA(39322400),
        W720xH960_SMPTE(47186880),
        W600xH1024_WSVGA(39322624),
        W768xH1024_XGA(50332672),
        W768xH1152(50332800),
        W720xH1280_HD720(47187200),
        W768xH1280_WXGA(50332928),
        W800xH1280_WXGA(52430080),
        W854xH1280(55969024),
        W960xH1280(62915840),
        W1024xH1280_SXGA(67110144),
        W960x1408(62915968),
        W768xH1366(50333014),
        W1050xH1400_SXGAPLUS(68814200),
        W1152xH1408_16CIF(75498880),
        W900xH1440(58983840),
        W960xH1440(62916000),
        W1080xH1440_HDV(70780320),
        W1200xH1600_UXGA(78644800),
        W1050xH1680_WSXGAPLUS(68814480),
        W1080xH1920_HD1080(70780800),
        W1200xH1920_WUXGA(78645120),
        W1024xH2048(67110912),
        W1080xH2048(70780928);

        private final _Resolution _value;
        /**
         * Makes one native call per constant while the enum class initializes.
         */
        Resolution(int value) {_value = _Resolution.valueOf(value);}
        public int value() {return _value.value();}
        public int width() {return _value.width();}
        public int height() {return _value.height();}
        public _Resolution toCpp() {return _value;}
        /**
         * A linear search over every constant that returns INVALID when nothing matches, instead
         * of throwing.
         */
        public static Resolution valueOf(int value) {
            for (Resolution resolution: values()) {
                if (resolution.value() == value) return resolution;
            }
            return INVALID;
        }
        /**
         * Matches on the native object's int, so a null argument throws NullPointerException.
         */
        public static Resolution valueOf(_Resolution value) {
            for (Resolution resolution: values()) {
                if (resolution.value() == value.value()) return resolution;
            }
            return INVALID;
        }
    }

    @Name("Resolution")
    public static class _Resolution extends Pointer {
        @Const @ByRef public static native _Resolution valueOf(int value);
        public native int value();
        public native int width();
        public native int height();
    }

    /**
     * The unsigned int cast hands a negative Java int to native code as its unsigned bit pattern.
     * The set and clear calls below use the same flag value.
     */
    public native boolean checkSystemQuirks(@Cast("unsigned int") int system_quirk);

    /**
     * Two steps: a native lookup for the width and height, then valueOf(_Resolution). A native
     * result whose int matches no Java constant becomes INVALID.
     */
    public static Resolution getResolution(int width, int height) {return Resolution.valueOf(_getResolution(width, height));}
    @ByRef @Name("getResolution") @Const private static native _Resolution _getResolution(int width, int height);

    public native void cleanUp();
    public native void clearSystemQuirks();
    public native boolean isGlEnabled();
    public native boolean isVideoEnabled();
    public native void initVideoOnly();
    /**
     * Returns the engine's licence manager as a native reference.
     */
    @ByRef public native LicenseManager licenseManager();
    public native void setSystemQuirks(@Cast("unsigned int") int system_quirk);
    private native void initVideoAndVoice(@ByRef VoiceEngine._SamplingRate sampleRate);

    /**
     * Both overloads forward to the native setSystemInfo; the second also passes a package name.
     */
    public void setSystemInfo(String device, String hardware, String sdkVersion) {_setSystemInfo(device, hardware, sdkVersion);}
    public void setSystemInfo(String device, String hardware, String sdkVersion, String packageName) {_setSystemInfo(device, hardware, sdkVersion, packageName);}
    @Name("setSystemInfo") private native void _setSystemInfo(String device, String hardware, String sdkVersion);
    @Name("setSystemInfo") private native void _setSystemInfo(String device, String hardware, String sdkVersion, String packageName);

    @ByRef public static native VideoEngine instance();
}
