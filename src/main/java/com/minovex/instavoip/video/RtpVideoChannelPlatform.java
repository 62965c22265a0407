package com.minovex.instavoip.video;

/**
 * The platform side of an RtpVideoChannel (see
 * com.minovex.instavoip.video.android.RtpVideoChannelAndroid).
 */
public interface RtpVideoChannelPlatform {
}
