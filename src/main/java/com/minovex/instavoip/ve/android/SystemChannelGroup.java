package com.minovex.instavoip.ve.android;

import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.ISystemChannelGroup;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The Android audio driver: audio record and audio track on the given source and stream.
 */
@Namespace("minovex::instavoip::ve")
@Name("IAndroidSystemChannelGroup")
@Platform(include="ive_api_ve_system_channel_group_android.h")
public class SystemChannelGroup extends ISystemChannelGroup
{
    /**
     * Instances come from Factory.build.
     */
    protected SystemChannelGroup() {}

    public static class Factory extends Pointer
    {
        /**
         * The enums are converted to their native peers; a null argument throws
         * NullPointerException before any native call.
         *
         * @param driver      audio driver id
         * @param audioSource android.media.MediaRecorder.AudioSource value
         * @param streamType  android.media.AudioManager stream type
         */
        public static SystemChannelGroup build(int driver, VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller, int audioSource, int streamType)
        {
            return build(driver, samplingRate.toCpp(), echoCanceller.toCpp(), audioSource, streamType);
        }

        private static native SystemChannelGroup build(int driver, @ByRef VoiceEngine._SamplingRate samplingRate, @ByRef AudioChannel._EchoCanceller echoCanceller, int audioSource, int streamType);

        public static native void destroy(ISystemChannelGroup group);
    }
}
