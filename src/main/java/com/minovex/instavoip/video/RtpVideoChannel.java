package com.minovex.instavoip.video;

import com.minovex.instavoip.VideoEngine;
import com.minovex.instavoip.ve.AudioChannel;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The video channel to and from an RTP endpoint. Its type() is "rtp".
 */
@Name("IRtpVideoChannel")
@Namespace("minovex::instavoip::video")
@Platform(include="ive_api_video_channel_rtp.h")
public class RtpVideoChannel extends VideoChannel {
    /**
     * Instances come from Factory.build; platform subclasses wrap them.
     */
    protected RtpVideoChannel() {}

    /**
     * Identifies the platform specific implementation for this instance. It is kept on this Java
     * wrapper only, so it must be set on the wrapper the factory returned.
     */
    private RtpVideoChannelPlatform platformObject = null;

    public void setPlatformObject(RtpVideoChannelPlatform platformObj) {
        this.platformObject = platformObj;
    }

    public RtpVideoChannelPlatform getPlatformObject() {
        return platformObject;
    }

    public static class Factory extends Pointer {
        public static native RtpVideoChannel build(@ByRef AudioChannel._Mode mode, String localAddress, int localRtpPort, int localRtcpPort, ISurface surface);

        public static native void destroy(RtpVideoChannel channel);
    }

    public static native boolean usesJavaCapture();
    public static native boolean usesJavaPreview();
    public static native boolean usesJavaDecoder();
    public static native boolean usesJavaEncoder();
    public static native boolean usesOpenGLRenderer();

    public native void setRxCodec(VideoCodecInfo codec);

    /**
     * An unknown native codec reads as INVALID.
     */
    public VideoCodecInfo.Codec rxCodec() { return VideoCodecInfo.Codec.valueOf(_rxCodec()); }
    @Name("rxCodec") @ByRef @Const private native VideoCodecInfo._Codec _rxCodec();

    /**
     * Platform subclasses may refuse modes their renderer does not support.
     */
    public void setRenderMode(VideoEngine.RenderMode mode) throws Exception { setRenderMode(mode.toCpp()); }
    private native void setRenderMode(@ByRef VideoEngine._RenderMode mode);

    public native void setSurface(ISurface surface);

    public native void informPeerResolutionChange(int width, int height);

    public native void setAudioSyncBufferHint(int delayMs);

    /**
     * A null callback stops the notifications.
     */
    public native void setGlFrameNotificationCallback(renderOpenGlCallback callback);
    public native void setOnAndroidDecoderRecvListener(OnDecoderRecvCallback listener);

    /**
     * Called when a decoded frame is ready to be drawn by the OpenGL renderer.
     */
    public static class renderOpenGlCallback extends FunctionPointer {
        protected renderOpenGlCallback() { allocate(); }
        private native void allocate();
        protected native void call();
    }

    /**
     * An encoded frame for a platform decoder, as size bytes.
     */
    public static class OnDecoderRecvCallback extends FunctionPointer {
        protected OnDecoderRecvCallback() { allocate(); }
        private native void allocate();
        protected native void call(@Cast("unsigned char*") BytePointer buffer, int size);
    }
}
