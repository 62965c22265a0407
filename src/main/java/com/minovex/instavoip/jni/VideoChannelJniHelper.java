package com.minovex.instavoip.jni;

import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.RtpVideoChannel;
import com.minovex.instavoip.video.VideoChannel;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * A helper class that turns a generic video channel object coming from native code into
 * its concrete subclass, based on the channel's type string.
 * {@link VideoChannelJniHelper#fixChannelType(VideoChannel)} returns null for unknown types.
 */
@Namespace("minovex::instavoip::jni")
@Name("VideoChannelJniHelper")
@Platform(include = "ive_jni_video_channel_helper.h")
public class VideoChannelJniHelper extends Pointer
{
    /**
     * Only "rtp" and "camera" are mapped, by exact, case-sensitive match. Anything else returns
     * null, and c must be non-null.
     */
    public static VideoChannel fixChannelType(VideoChannel c)
    {
        VideoChannel properVideoChannel = null;
        if (c.type().equals("rtp"))
            properVideoChannel = getAsRtpVideo(c);
        else if (c.type().equals("camera"))
            properVideoChannel = getAsCamera(c);

        return properVideoChannel;
    }
    //----------------------------------------------------------------------------------------------
    // Natives
    private static native CameraChannel getAsCamera(VideoChannel c);
    private static native RtpVideoChannel getAsRtpVideo(VideoChannel c);
    //----------------------------------------------------------------------------------------------
}
