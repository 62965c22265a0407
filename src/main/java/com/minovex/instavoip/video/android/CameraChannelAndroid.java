/*
 * Android side of a camera channel. The factory creates a CameraPreview, adds it to a layout,
 * builds the native CameraChannel, wraps it in this class and registers the wrapper as the
 * channel's platform object, returning the native channel. The wrapper installs two native
 * listeners: one turns configuration calls into bitrate, frame-rate or interval changes on the
 * preview, the other forwards privacy image frames to it. close undoes this by closing the
 * preview, detaching and deallocating the listeners and releasing the camera. The transmit codec
 * is a static field shared by every instance.
 */
package com.minovex.instavoip.video.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.minovex.instavoip.VideoEngine;
import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.CameraChannelPlatform;
import com.minovex.instavoip.video.VideoCodecInfo;

import java.util.List;

import org.bytedeco.javacpp.BytePointer;

/**
 * CameraChannelAndroid is the implementation of the CameraChannelPlatform interface for the Android
 * platform.
 */
@SuppressWarnings("deprecation")
@TargetApi(9)
public class CameraChannelAndroid extends CameraChannel implements CameraChannelPlatform  {

    /**
     * Distinct power-of-two flags, so 0x1 | 0x4 gives 0x5 for loopback plus HDMI.
     */
    public static int OPTION_LOOPBACK = 0x1;
    public static int OPTION_DYNAMIC_RESIZE = 0x2;
    public static int OPTION_HDMI = 0x4;

    /**
     * Static, so the most recent construction or six-argument factory call decides what txCodec()
     * returns for every instance.
     */
    private static VideoCodecInfo.Codec mTxVideoCodec;

    protected Camera mCamera;
    protected CameraChannel baseChan = null;
    protected CameraPreview mCameraPreview = null;
    protected SurfaceHolder mHolder = null;
    OnCameraConfigureCallbackAndroid mConfigCallback;
    OnPrivacyImageCallbackAndroid mPrivacyImageCallback;
    /**
     * Passed as the second argument of setPrivacyMode on each muteTx call; false until
     * configureMuteTx changes it.
     */
    protected boolean mStartStopCameraPreview = false;

    protected CameraChannelAndroid(Camera cam, CameraChannel nativeChannel, CameraPreview preview) {
        cameraChannelAndroidConstructor(cam, nativeChannel, preview, VideoCodecInfo.Codec.H264);
    }

    protected CameraChannelAndroid(Camera cam, CameraChannel nativeChannel, CameraPreview preview, VideoCodecInfo.Codec txCodec) {
        cameraChannelAndroidConstructor(cam, nativeChannel, preview, txCodec);
    }

    /**
     * Shared body of both constructors. The preview must be non-null because its holder is read at
     * once, and the native channel must be non-null because both listeners are registered on it;
     * the camera may be null, as the preview-based factory passes.
     */
    private void cameraChannelAndroidConstructor(Camera cam, CameraChannel nativeChannel, CameraPreview preview, VideoCodecInfo.Codec txCodec) {
        mCameraPreview = preview;
        mTxVideoCodec = txCodec;

        mHolder = mCameraPreview.getHolder();
        baseChan = nativeChannel;
        mCameraPreview.setCameraChannel(baseChan);
        mConfigCallback = new OnCameraConfigureCallbackAndroid();
        baseChan.setOnAndroidCameraConfigureListener(mConfigCallback);
        mPrivacyImageCallback = new OnPrivacyImageCallbackAndroid();
        baseChan.setOnAndroidPrivacyImageListener(mPrivacyImageCallback);
        mCamera = cam;
    }

    /**
     * The null check skips the close work when close has already run, since close clears
     * mCameraPreview.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mCameraPreview != null) {
            close();
            mCameraPreview = null;
        }
    }

    /**
     * Listeners are cleared on the native channel before their Java objects are deallocated, so
     * native code stops calling them before they are freed.
     */
    @Override
    public void close() {

        Log.d("CameraChannelAndroid", "CameraChannel close() called");

        mCameraPreview.close();
        mCameraPreview = null;

        // This stops native callbacks for configuration
        baseChan.setOnAndroidCameraConfigureListener(null);
        baseChan.setOnAndroidPrivacyImageListener(null);
        Log.d("CameraChannelAndroid", "CameraChannel listener set to NULL");

        if (mConfigCallback != null) {
            mConfigCallback.deallocate();
            mConfigCallback = null;
        }

        if (mPrivacyImageCallback != null) {
            mPrivacyImageCallback.deallocate();
            mPrivacyImageCallback = null;
        }

        // Only a camera handed to the constructor is released; the preview-based factory passes
        // null, so nothing is released then.
        if (mCamera != null) {
            mCamera.release();
            Log.d("CameraChannelAndroid", "CameraChannelAndroid.close <Camera> released");

            mCamera = null;
        }
        mHolder = null;
    }

    public VideoCodecInfo.Codec txCodec() {
        return mTxVideoCodec;
    }

    /**
     * Delegates to the preview's privacy mode using the flag stored by configureMuteTx.
     */
    public void muteTx(boolean doMute) {
        mCameraPreview.setPrivacyMode(doMute, mStartStopCameraPreview);
    }

    public void configureMuteTx(boolean startStopCameraPreview) {
        // set mStartStopCameraPreview, use it in muteTx
        mStartStopCameraPreview = startStopCameraPreview;
    }


    /**
     * Both getters return the holder captured at construction, which close sets to null.
     */
    public SurfaceHolder getHolder() {
        return mHolder;
    }
    public SurfaceHolder getPreviewSurfaceHolder() {
        return mHolder;
    }
    public CameraPreview getPreview() {
        return mCameraPreview;
    }

    public static void setExternalCameraInfo() {

        Log.d("CameraChannelAndroid", "CameraChannelAndroid <Camera> setExternalCameraInfo");
        if (!VideoEngine.isAndroid())
            throw new UnsupportedOperationException();

        // Enumerate supported preview resolutions of each camera
        final int num = android.hardware.Camera.getNumberOfCameras();
        // Opens each camera in turn, reads its supported preview sizes and reports them to the
        // native layer as the count followed by one dot-prefixed size per entry; for example sizes
        // 640x480 and 320x240 give "2.640x480|.320x240|". Cameras with no sizes report nothing,
        // and each camera is released before the next is opened.
        for (int loop = 0; loop < num; ++loop){
            String str = "";
            Log.d("CameraChannel", "Calling Camera.open " + loop);
            android.hardware.Camera cam = android.hardware.Camera.open(loop);
            android.hardware.Camera.Parameters parms = cam.getParameters();
            List<Camera.Size> list = parms.getSupportedPreviewSizes();
            int size = list.size();
            if (size != 0) {
                str += Integer.toString(size);
                for (int res = 0; res < size; res ++) {
                    Camera.Size cs = list.get(res);
                    str += "." + cs.width + "x" + cs.height + "|";
                }
                CameraChannel.addRuntimeInformation(loop, str);
            }
            cam.release();
        }
    }

    // Configuration Interfaces
    public class OnPrivacyImageCallbackAndroid extends OnPrivacyImage {
        /**
         * Copies size bytes out of native memory into a new Java array before handing it to the
         * preview, so the preview never holds the native buffer.
         */
        @SuppressLint("NewApi")
        @Override
        protected void call(BytePointer frame, int size) {
            byte data[] = new byte[size];
            frame.get(data, 0, size);
            CameraChannelAndroid.this.mCameraPreview.sendImageFrame(data);
        }
    }

    public class OnCameraConfigureCallbackAndroid extends OnCameraConfigure {
        @SuppressLint("NewApi")
        @Override
        protected void call(int configName, int val) {
            Log.d("OnCameraConfigureCallback", "OnCameraConfigCallback called");

            // Calls arriving after close find mCameraPreview null and are only logged; config
            // names other than 1, 2 or 3 are ignored.
            if (CameraChannelAndroid.this.mCameraPreview != null) {
                Log.d("OnCameraConfigureCallback", "OnCameraConfigCallback mCameraPreview not null");
                // 1 = bitrate, 2 = frame rate, 3 = interval rate
                if (1 == configName) {
                    CameraChannelAndroid.this.mCameraPreview.setBitrate(val);
                }
                else if (2 == configName) {
                    Log.i("OnCameraConfigureCallbackAndroid", "Setting frame rate to " + val);
                    CameraChannelAndroid.this.mCameraPreview.setFramerate(val);
                }
                else if (3 == configName) {
                    CameraChannelAndroid.this.mCameraPreview.setIntervalrate(val);
                }
            }
            else {
                Log.w("OnCameraConfigureCallback", "OnCameraConfigCallback mCameraPreview IS null");
            }
        }
    }

    ////////////////////////////////
    // -- FACTORY INTERFACE --
    ////////////////////////////////

    public static class Factory {

        /**
         *
         * @param cameraDevice Specific camera to grab images from.
         */
        public static CameraChannel build(Camera cameraHandle, FrameLayout previewlayout, Context context, int cameraDevice) {
            if (!VideoEngine.isAndroid())
                throw new UnsupportedOperationException();

            // Each shorter overload repeats the Android check and delegates to the six-argument
            // build, defaulting the resolution to INVALID and the codec to H264.
            return build(cameraHandle, previewlayout, context, cameraDevice, VideoEngine.Resolution.INVALID, VideoCodecInfo.Codec.H264);
        }

        /**
         *
         * @param cameraDevice Specific camera to grab images from.
         * @param txCodec Codec to use for transmitting data.
         */
        public static CameraChannel build(Camera cameraHandle, FrameLayout previewlayout, Context context, int cameraDevice, VideoCodecInfo.Codec txCodec) {
            if (!VideoEngine.isAndroid())
                throw new UnsupportedOperationException();

            return build(cameraHandle, previewlayout, context, cameraDevice, VideoEngine.Resolution.INVALID, txCodec);
        }

        /**
         *
         * @param cameraDevice Specific camera to grab images from.
         * @param res Video resolution to use for this channel.
         */
        public static CameraChannel build(Camera cameraHandle, FrameLayout previewlayout, Context context, int cameraDevice, VideoEngine.Resolution res) {
            if (!VideoEngine.isAndroid())
                throw new UnsupportedOperationException();

            return build(cameraHandle, previewlayout, context, cameraDevice, res, VideoCodecInfo.Codec.H264);
        }

        /**
         *
         * @param cameraDevice Specific camera to grab images from.
         * @param res Video resolution to use for this channel.
         * @param txCodec Codec to use for transmitting data.
         */
        public static CameraChannel build(Camera cameraHandle, FrameLayout previewlayout, Context context, int cameraDevice, VideoEngine.Resolution res, VideoCodecInfo.Codec txCodec) {
            if (!VideoEngine.isAndroid())
                throw new UnsupportedOperationException();

            // Sets the shared static codec before construction; the constructor then sets it again
            // to the same value.
            mTxVideoCodec = txCodec;

            CameraPreview mPreview = new CameraPreview(context, cameraHandle);
            previewlayout.addView(mPreview);
            mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // The caller receives the native channel, not the wrapper; the wrapper is reached
            // through the channel's platform object.
            CameraChannel nativeChannel = CameraChannel.Factory.build(null, cameraDevice, 20, res);
            CameraChannelAndroid chan = new CameraChannelAndroid(cameraHandle, nativeChannel, mPreview, txCodec);
            nativeChannel.setPlatformObject(chan);
            return nativeChannel;
        }

        /**
         * Variant for a caller-supplied preview: no camera handle is kept, so close releases none,
         * and the three-argument constructor resets the shared transmit codec to H264.
         */
        public static CameraChannel build(CameraPreview previewHandle, FrameLayout previewlayout, Context context, int cameraDevice, VideoEngine.Resolution res) {
            if (!VideoEngine.isAndroid())
                throw new UnsupportedOperationException();

            CameraPreview mPreview = previewHandle;
            previewlayout.addView(mPreview);
            mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            Log.i("CameraChannel", "Building native channel for package " + context.getPackageName());
            CameraChannel nativeChannel = CameraChannel.Factory.build(null, cameraDevice, 20, res);
            CameraChannelAndroid chan = new CameraChannelAndroid(null, nativeChannel, mPreview);
            nativeChannel.setPlatformObject(chan);
            return nativeChannel;
        }
    }
}
