package com.minovex.instavoip.video;

/**
 * The platform side of a CameraChannel (see
 * com.minovex.instavoip.video.android.CameraChannelAndroid).
 */
public interface CameraChannelPlatform {
}
