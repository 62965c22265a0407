package com.minovex.instavoip.video.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.minovex.instavoip.video.RtpVideoChannel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view an RtpVideoChannel renders into when it uses the OpenGL renderer. The channel signals
 * each new frame through drawGlFrame(); the view then redraws on its GL thread.
 */
public class VideoGlSurfaceView extends GLSurfaceView {
    private RtpVideoChannel mChannel = null;

    public VideoGlSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
            public void onSurfaceChanged(GL10 gl, int width, int height) {gl.glViewport(0, 0, width, height);}
            public void onDrawFrame(GL10 gl) {gl.glClear(GL10.GL_COLOR_BUFFER_BIT);}
        });
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setChannel(RtpVideoChannel channel) {
        mChannel = channel;
    }

    public RtpVideoChannel getChannel() {
        return mChannel;
    }

    /**
     * Asks for one redraw; frames arriving faster than the view draws are merged.
     */
    public void drawGlFrame() {
        requestRender();
    }
}
