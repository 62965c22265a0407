package com.minovex.instavoip.ve;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * An RTP audio channel bound to a multicast group; isMulticast() is true for it.
 */
@Namespace("minovex::instavoip::ve")
@Name("IMulticastRtpAudioChannel")
@Platform(include="ive_api_ve_channel_rtp_audio_multicast.h")
public class MulticastRtpAudioChannel extends RtpAudioChannel
{
    protected MulticastRtpAudioChannel() {}
}
