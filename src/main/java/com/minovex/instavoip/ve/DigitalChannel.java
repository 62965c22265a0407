package com.minovex.instavoip.ve;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * An audio channel fed with PCM data by the application instead of a device. Its type() is
 * "digital".
 */
@Namespace("minovex::instavoip::ve")
@Name("IDigitalChannel")
@Platform(include="ive_api_ve_channel_digital.h")
public class DigitalChannel extends AudioChannel
{
    protected DigitalChannel() {}
}
