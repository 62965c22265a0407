/*
 * Base type for Android camera capture, holding the camera, the preview surface and the encoder
 * settings shared with subclasses. Factory returns VideoCaptureJavaAndroid only when CameraChannel
 * reports Java capture, Java encoding and Java preview all in use. Otherwise it returns this base
 * class, whose capture and encode methods do nothing. The setters store bitrate, frame rate and
 * key-frame interval and raise codecChange. DeleteVideoCaptureAndroid stops capture before
 * dropping the camera references.
 */
package com.minovex.instavoip.video.android;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.VideoCodecInfo;

@TargetApi(16)
public class VideoCaptureAndroid {
	protected final static String TAG = "IVE-FVP-Android";
	protected boolean isCaptureStarted = false;
	protected boolean isCaptureRunning = false;
	protected boolean isSurfaceReady = false;
	protected boolean isPrivacyMode = false;
	protected int id = 0;
	protected Camera _camera;
	protected CameraChannel cameraContext = null;
	protected SurfaceHolder localPreview = null;
	
	protected boolean ownsBuffers = false;
	protected int mCaptureWidth = -1;
	protected int mCaptureHeight = -1;
	protected int quarterFrameSize = -1;
	protected int mCaptureFPS = -1;
	
	protected int _bitrate = 384000;
	protected int _framerate = 30;
	/**
	 * Frame interval as derived by setIntervalrate, at least 1.
	 */
	protected int _frameinterval = 2;
	
	/**
	 * Set by each encoder setting change.
	 */
	protected boolean codecChange = false;
	/**
	 * Set to 16 only on API level ICE_CREAM_SANDWICH_MR1; otherwise 0.
	 */
	protected int extraBytes = 0;
	protected MediaCodec mediaCodec = null;
	
	//Regular constructor
	protected VideoCaptureAndroid(int in_id, CameraChannel cameraParent, Camera in_camera, SurfaceHolder in_preview) {
		VideoCaptureAndroidConstructor(in_id, cameraParent, in_camera, in_preview, VideoCodecInfo.Codec.H264);
	}

	//Regular constructor with codec
	protected VideoCaptureAndroid(int in_id, CameraChannel cameraParent, Camera in_camera, SurfaceHolder in_preview, VideoCodecInfo.Codec codecType) {
		VideoCaptureAndroidConstructor(in_id, cameraParent, in_camera, in_preview, codecType);
	}

	public static class Factory {
		private static VideoCaptureAndroid builder(int in_id, VideoCodecInfo.Codec codecType, CameraChannel cameraParent, Camera in_camera, SurfaceHolder in_preview) {
			VideoCaptureAndroid vc = null;
			// All three Java paths must be enabled. Otherwise the base object is built with the
			// codec-less constructor.
			if (CameraChannel.usesJavaCapture() && CameraChannel.usesJavaEncoder() && CameraChannel.usesJavaPreview()) {
				Log.i(TAG, "VideoCaptureAndroid build - using Java video capture");
				vc = new VideoCaptureJavaAndroid(in_id, codecType, cameraParent, in_camera, in_preview);
			}
			else {
				Log.i(TAG, "VideoCaptureAndroid build - NOT using Java video capture");
				vc = new VideoCaptureAndroid(in_id, cameraParent, in_camera, in_preview);
			}
			
			return vc;
		}
		
		public static VideoCaptureAndroid build(int in_id, CameraChannel cameraParent, Camera in_camera, SurfaceHolder in_preview) {
			Log.d(TAG, "VideoCaptureAndroid build with implicit H.264");
			return builder(in_id, VideoCodecInfo.Codec.H264, cameraParent, in_camera, in_preview);
		}

		public static VideoCaptureAndroid build(int in_id, VideoCodecInfo.Codec codecType, CameraChannel cameraParent, Camera in_camera, SurfaceHolder in_preview) {
			Log.d(TAG, "VideoCaptureAndroid build with explicit codec: " + codecType);
			return builder(in_id, codecType, cameraParent, in_camera, in_preview);
		}
	}
	
	/**
	 * Stops capture and drops the references to the camera and the camera channel.
	 */
	public static void DeleteVideoCaptureAndroid(VideoCaptureAndroid vca) {
		Log.d(TAG, "DeleteVideoCaptureAndroid");
		
		vca.StopCapture();
		vca._camera = null;
		vca.cameraContext = null;
	}	
	
	private void VideoCaptureAndroidConstructor(int in_id, CameraChannel cameraParent, Camera in_camera, SurfaceHolder in_preview, VideoCodecInfo.Codec codecType) {
		id = in_id;
		cameraContext = cameraParent;
		_camera = in_camera;
		localPreview = in_preview;
		// The surface counts as ready as soon as a preview holder is supplied; otherwise it waits
		// for surfaceChange.
		if (localPreview != null) {
			isSurfaceReady = true;
		}
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			extraBytes = 16;
		}
	}
	
	/**
	 * Marks the surface ready and replaces the preview holder; format, width and height are
	 * ignored here.
	 */
	public void surfaceChange(SurfaceHolder in_preview, int format, int width, int height){
		Log.d(TAG, "VideoCaptureAndroid::surfaceChange");
		isSurfaceReady = true;
		this.localPreview = in_preview;
	}
	
	public static void cacheCodecCapabilities(boolean isVP8) {
		//Stub
	}
	
	/**
     * Base implementation does nothing.
     */
	public int StartCapture(int width, int height, int frameRate ) throws Exception
    {
		return 0;
	}

	public int StopCapture()
    {
		return 0;
	}
	
	public void SetPreviewRotation(int rotation) throws Exception{ 
		
	}

	public void encodeAndProvideFrame(byte[] data) {
		//Stub
	}
	
	public void encodePrivacyImageFrame(byte[] img) {
		//Stub
	}

	public void setBitrate(int bitrate) {
		_bitrate = bitrate;
		codecChange = true;
	}
	
	public void setFramerate(int framerate) {
		_framerate = framerate;
		codecChange = true;
	}

	public void setIntervalrate(int intervalrate) {
		// Integer division converts the interval into frames. Example: 60 at 30 fps gives 2, while
		// 15 at 30 fps gives 0, which is raised to 1. A frame rate of 0 makes the division throw.
		_frameinterval = intervalrate / _framerate;
		if (_frameinterval < 1)
			_frameinterval = 1;
		codecChange = true;
	}
	public void setPrivacyMode(boolean isPrivacyMode) {
		// Only stores the flag.
		this.isPrivacyMode = isPrivacyMode;
	}
}
