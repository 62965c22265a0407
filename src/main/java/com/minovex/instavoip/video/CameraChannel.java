package com.minovex.instavoip.video;

import com.minovex.instavoip.VideoEngine;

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
 * The video channel of a local camera. Its type() is "camera".
 */
@Name("ICameraChannel")
@Namespace("minovex::instavoip::video")
@Platform(include="ive_api_video_channel_camera.h")
public class CameraChannel extends VideoChannel {
    /**
     * Instances come from Factory.build; platform subclasses wrap them.
     */
    protected CameraChannel() {}

    /**
     * Identifies the platform specific implementation for this instance. It is kept on this Java
     * wrapper only, so it must be set on the wrapper the factory returned.
     */
    private CameraChannelPlatform platformObject = null;

    public void setPlatformObject(CameraChannelPlatform platformObj) {
        this.platformObject = platformObj;
    }

    public CameraChannelPlatform getPlatformObject() {
        return platformObject;
    }

    public static class Factory extends Pointer {
        /**
         * @param surface      surface to capture from, or null for the platform's capture
         * @param cameraDevice camera to grab images from
         * @param frameRate    frames per second
         * @param resolution   capture resolution; INVALID lets the engine choose
         */
        public static CameraChannel build(ISurface surface, int cameraDevice, int frameRate, VideoEngine.Resolution resolution) {
            return build(surface, cameraDevice, frameRate, resolution.toCpp());
        }

        private static native CameraChannel build(ISurface surface, int cameraDevice, int frameRate, @ByRef @Const VideoEngine._Resolution resolution);

        public static native void destroy(CameraChannel channel);
    }

    /**
     * Per-camera capability text handed to the engine before channels are built (see
     * CameraChannelAndroid.setExternalCameraInfo).
     */
    public static native void addRuntimeInformation(int cameraIndex, String information);

    public static native boolean usesJavaCapture();
    public static native boolean usesJavaEncoder();
    public static native boolean usesJavaPreview();

    @ByRef @Const public native VideoEngine._Resolution getResolution();

    public native void informResolutionChange(int width, int height);

    /**
     * A null listener stops the callbacks.
     */
    public native void setOnAndroidCameraConfigureListener(OnCameraConfigure listener);
    public native void setOnAndroidPrivacyImageListener(OnPrivacyImage listener);

    /**
     * Configuration request from the encoder: configName 1 = bitrate, 2 = frame rate,
     * 3 = interval rate.
     */
    public static class OnCameraConfigure extends FunctionPointer {
        protected OnCameraConfigure() { allocate(); }
        private native void allocate();
        protected native void call(int configName, int value);
    }

    /**
     * The frame to show while the camera is muted, as size bytes.
     */
    public static class OnPrivacyImage extends FunctionPointer {
        protected OnPrivacyImage() { allocate(); }
        private native void allocate();
        protected native void call(@Cast("unsigned char*") BytePointer frame, int size);
    }
}
