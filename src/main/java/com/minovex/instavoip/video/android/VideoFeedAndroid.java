package com.minovex.instavoip.video.android;

import com.minovex.instavoip.video.CameraChannel;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Hands frames captured in Java (see VideoCaptureJavaAndroid) to the camera channel's encoder.
 */
@Name("VideoFeedAndroid")
@Namespace("minovex::instavoip::video")
@Platform(include = "ive_api_video_feed_android.h")
public class VideoFeedAndroid extends Pointer {
    protected VideoFeedAndroid() {}

    /**
     * The first length bytes of frame are copied before this returns.
     */
    public static native void ProvideCameraFrame(@Cast("const unsigned char*") byte[] frame, int length, CameraChannel channel);
}
