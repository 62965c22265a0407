/*
 * Converts an AudioChannel received from native code into the concrete Java channel wrapper that
 * matches its type() string, using the native cast functions declared at the bottom.
 * fixChannelType compares the tag against three fixed values and calls the matching native getter.
 * The rtpAudio case can take two native calls: first to an RtpAudioChannel, then, if that reports
 * multicast, to a MulticastRtpAudioChannel built from the original object.
 */
package com.minovex.instavoip.jni;

import com.minovex.instavoip.ve.AnalogChannel;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.DigitalChannel;
import com.minovex.instavoip.ve.MulticastRtpAudioChannel;
import com.minovex.instavoip.ve.RtpAudioChannel;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * A helper class that turns a generic channel object coming from native code into
 * its concrete subclass, based on the channel's type string.
 * {@link ChannelJniHelper#fixChannelType(AudioChannel)} returns null for unknown types.
 */
@Namespace("minovex::instavoip::jni")
@Name("ChannelJniHelper")
@Platform(include = "ive_jni_ve_channel_helper.h")
public class ChannelJniHelper extends Pointer
{
    /**
     * A null c throws NullPointerException at the first type() call, and any tag other than
     * "rtpAudio", "digital" or "analog" leaves the result null.
     */
    public static AudioChannel fixChannelType(AudioChannel c)
    {
        AudioChannel properAudioChannel = null;
        if (c.type().equals("rtpAudio"))
        {
            RtpAudioChannel rtpAudioChannel = getAsRtpAudio(c);
            properAudioChannel = rtpAudioChannel;
            // The multicast conversion is applied to the original c; the RtpAudioChannel is only
            // used to ask isMulticast.
            if (rtpAudioChannel.isMulticast())
                properAudioChannel = ChannelJniHelper.getAsMulticatRtpAudio(c);
        }
        else if (c.type().equals("digital"))
            properAudioChannel = getAsDigital(c);
        else if (c.type().equals("analog"))
            properAudioChannel = getAsAnalog(c);

        return properAudioChannel;
    }
    //----------------------------------------------------------------------------------------------
    // Natives
    private static native AnalogChannel getAsAnalog(AudioChannel c);
    private static native DigitalChannel getAsDigital(AudioChannel c);
    private static native MulticastRtpAudioChannel getAsMulticatRtpAudio(AudioChannel c);
    private static native RtpAudioChannel getAsRtpAudio(AudioChannel c);
    //----------------------------------------------------------------------------------------------
}
