package com.minovex.instavoip.video;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Video media channel interface. type() tells the concrete channel: "rtp" or "camera"
 * (see com.minovex.instavoip.jni.VideoChannelJniHelper).
 */
@Name("IVideoChannel")
@Namespace("minovex::instavoip::video")
@Platform(include="ive_api_video_channel.h")
public class VideoChannel extends Pointer {
    protected VideoChannel() {}

    public native String type();

    public native boolean isRunning();
}
