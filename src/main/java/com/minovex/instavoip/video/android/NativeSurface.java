/*
 * A JavaCPP binding for the native IAndroidSurface. Factory.build hands the Java surface object,
 * together with the JNI environment, to the native build and then stores the same object in
 * _surface, so getSurface returns what was passed in. Width and height cross into native code as
 * unsigned int, and destroy is a separate native call.
 */
package com.minovex.instavoip.video.android;

import com.minovex.instavoip.video.ISurface;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;

// A class for holding a surface (e.g. for rendering to or from)
@Name("IAndroidSurface")
@Namespace("minovex::instavoip::video")
@Platform(include = "ive_api_video_surface_android.h")
public class NativeSurface extends ISurface {
    /**
     * Holding this reference keeps the Java surface object reachable for as long as this wrapper
     * is reachable.
     */
    private Object _surface = null;

    protected NativeSurface() {}

    private void setSurface(Object surface) {
        _surface = surface;
    }

    public Object getSurface() {
        return _surface;
    }
    
    public native void setSurfaceHeight( int height );
    public native void setSurfaceWidth( int width );

    public static class Factory extends Pointer {
        public static NativeSurface build(Object surfaceObj, int width, int height)
        {
            NativeSurface ns = _build(surfaceObj,width,height);
            ns.setSurface(surfaceObj);
            return ns;
        }

        @Name("build")
        public static native NativeSurface _build(@Raw(withEnv=true) Object surface, @Cast("unsigned int") int width, @Cast("unsigned int") int height );
        public static native void destroy( NativeSurface surface );
    }
}
