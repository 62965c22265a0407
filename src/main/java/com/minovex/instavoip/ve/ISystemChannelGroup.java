package com.minovex.instavoip.ve;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The platform audio driver with its channels. The platform packages build it (see
 * com.minovex.instavoip.ve.android.SystemChannelGroup).
 */
@Namespace("minovex::instavoip::ve")
@Name("ISystemChannelGroup")
@Platform(include="ive_api_ve_system_channel_group.h")
public class ISystemChannelGroup extends Pointer
{
    protected ISystemChannelGroup() {}

    public native void start();

    public native void stop();

    public native boolean isStarted();

    /**
     * The analog channel of the device's main microphone and speaker.
     */
    @ByRef public native AnalogChannel getMainChannel();
}
