/*
 * An Android adapter that attaches to a native RtpVideoChannel as its platform object.
 * Factory.build creates the native channel, sets its receive codec, attaches an adapter through
 * claim(), and then routes the surface through setSurface. When usesOpenGLRenderer() holds, the
 * given view must be a VideoGlSurfaceView; it is linked to the channel, and a callback redraws it
 * on each native frame notification. Otherwise the surface goes straight to the channel.
 * createSurfaceViewFromFrameLayout creates the matching kind of view, and the factory methods
 * throw UnsupportedOperationException outside Android.
 */
package com.minovex.instavoip.video.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.minovex.instavoip.VideoEngine;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.video.ISurface;
import com.minovex.instavoip.video.RtpVideoChannel;
import com.minovex.instavoip.video.RtpVideoChannelPlatform;
import com.minovex.instavoip.video.VideoCodecInfo;

import org.bytedeco.javacpp.Pointer;

// JavaCpp adapter class for integrating native RtpVideoChannels with a Java surface
public class RtpVideoChannelAndroid extends RtpVideoChannel
		implements RtpVideoChannelPlatform {
	// Base class (ownership)
	protected RtpVideoChannel baseChan = null;
    /**
     * Set by setOpenGlSurface and read by the frame callback; while it is null, the callbacks draw
     * nothing.
     */
    private VideoGlSurfaceView glSurfaceView = null;

	/**
	 * The surface and callback setters act on the wrapped channel, not on this object.
	 */
	protected RtpVideoChannelAndroid(RtpVideoChannel chan) {
		baseChan = chan;
	}

	// Override setRenderMode
    @SuppressLint("NewApi")
	@Override
    public void setRenderMode(VideoEngine.RenderMode mode) throws Exception {
		// When the Java decoder is in use, this class accepts the call and does nothing with it.
		if (!usesJavaDecoder()) { // Native decoder
			throw new Exception("Unsupported operation");
		}
	}

    @SuppressLint("NewApi")
    @Override
    protected void finalize() throws Throwable {
		super.finalize();
    }


    @SuppressLint("NewApi")
    public void releaseDecoder() {
		// Only logs; this class holds no decoder to release.
		Log.i("RtpVideoChannelAndroid", "releaseDecoder called");
    }

	public void setOpenGlSurface(ISurface surface, Object surfaceView) {
		baseChan.setSurface(surface);
		// Any view that is not a VideoGlSurfaceView throws ClassCastException here. A null view is
		// stored as is, so the callback registered below still runs but draws nothing.
		if( surfaceView != null ) {
			((VideoGlSurfaceView)surfaceView).setChannel(baseChan);
		}
        glSurfaceView = (VideoGlSurfaceView)surfaceView;
        baseChan.setGlFrameNotificationCallback(new renderOpenGlCallbackAndroid());
	}

	public void setSurface( ISurface surface, Object surfaceView ) {
		// On the non-OpenGL path the view argument is ignored.
		if(usesOpenGLRenderer()) {
			setOpenGlSurface(surface, surfaceView);
		}
		else {
			baseChan.setSurface(surface);
		}
	}

	public void setSurface(ISurface surface) {
		setSurface(surface, null);
	}

    public class renderOpenGlCallbackAndroid extends RtpVideoChannel.renderOpenGlCallback {
        @Override
        protected void call() {
            if( glSurfaceView != null ) {
                glSurfaceView.drawGlFrame();
            }
        }
    }

	public static SurfaceView createSurfaceViewFromFrameLayout(FrameLayout frameLayout, Context context) {

		// TODO log warning that we may need to conditionally add SurfaceView
        if (Build.DEVICE.equals("tcc8800")) {
        }

		SurfaceView returnView;
		// The view type must match what setSurface later expects, because the OpenGL path casts
		// the view to VideoGlSurfaceView.
		if(usesOpenGLRenderer()) {
            VideoGlSurfaceView sv = new VideoGlSurfaceView(context);
            frameLayout.addView(sv);
            sv.getHolder();
            returnView = sv;
		}
		else {
			SurfaceView sv = new SurfaceView(context);
            frameLayout.addView(sv);
			// The push-buffers type matters only on older Android releases; newer ones set it
			// automatically.
			sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            returnView = sv;
		}
		return returnView;
	}

	public static class Factory extends Pointer {
		private static RtpVideoChannel builder(
                AudioChannel.Mode mode, VideoCodecInfo.Codec codec,
				String localAddress, int localRtpPort, int localRtcpPort,
				ISurface surface, Object surfaceView) {

			if (!VideoEngine.isAndroid()) {
				throw new UnsupportedOperationException();
			}

			RtpVideoChannel rtpChan = RtpVideoChannel.Factory.build(mode.toCpp(), localAddress, localRtpPort, localRtcpPort, surface);
			// The receive codec is set on the native channel before the adapter is attached and
			// the surface is set.
			rtpChan.setRxCodec(VideoCodecInfo.create(codec));
            // claim must run before the cast below, because it attaches the platform object that
            // the cast reads.
            claim(rtpChan);
			((RtpVideoChannelAndroid)rtpChan.getPlatformObject()).setSurface(surface, surfaceView);
			return rtpChan;
		}

		// Uses default video codec (H.264) and Java-based video surface (if supported)
		public static RtpVideoChannel build(
                AudioChannel.Mode mode, String localAddress,
				int localRtpPort, int localRtcpPort,
				ISurface surface, Object surfaceView) {
			return builder(
					mode, VideoCodecInfo.Codec.H264, localAddress, localRtpPort,
					localRtcpPort, surface, surfaceView);
		}

		// Allows specifying video codec and surface (if supported)
		public static RtpVideoChannel build(
                AudioChannel.Mode mode, VideoCodecInfo.Codec codec,
				String localAddress, int localRtpPort, int localRtcpPort,
				ISurface surface, Object surfaceView) {
			return builder(
					mode, codec, localAddress, localRtpPort, localRtcpPort, surface, surfaceView);
		}
	
	    public static void claim( RtpVideoChannel rtpChan ) {
	    	if (!VideoEngine.isAndroid()) {
				throw new UnsupportedOperationException();
			}
	
			// If a platform object already exists it is kept, so calling claim again changes
			// nothing.
			if (rtpChan.getPlatformObject() == null) {
				RtpVideoChannelAndroid rtpChanAndroid;
				// The JB adapter is used only when all of the Java capture, preview, decoder and
				// encoder flags hold; if any is false, the base adapter is used.
				if (RtpVideoChannel.usesJavaCapture() &&
                        RtpVideoChannel.usesJavaPreview() &&
                        RtpVideoChannel.usesJavaDecoder() &&
                        RtpVideoChannel.usesJavaEncoder() &&
                        RtpVideoChannel.usesJavaPreview()) {

					Log.i("RtpVideoChannel", "claim using RtpVideoChannelJB");
					rtpChanAndroid = new RtpVideoChannelAndroidJB(rtpChan);
				} else {
					rtpChanAndroid = new RtpVideoChannelAndroid(rtpChan);
				}
	
				rtpChan.setPlatformObject(rtpChanAndroid);
			}
	    }

	}
}
