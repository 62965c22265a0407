package com.minovex.instavoip.video;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * A surface video is rendered to or captured from. The platform packages supply the concrete
 * surfaces (see com.minovex.instavoip.video.android.NativeSurface).
 */
@Name("ISurface")
@Namespace("minovex::instavoip::video")
@Platform(include="ive_api_video_surface.h")
public abstract class ISurface extends Pointer {
    protected ISurface() {}

    /**
     * The platform object behind this surface.
     */
    public abstract Object getSurface();
}
