/*
 * Captures camera preview frames, converts their chroma layout to what the device's hardware
 * encoder accepts, encodes them with MediaCodec on a dedicated handler thread, and hands each
 * encoded chunk to VideoFeedAndroid.ProvideCameraFrame. The constructor picks an encoder color
 * format, preferring semi-planar and falling back to planar, and that choice decides whether
 * tryStartCapture asks the camera for NV21 or YV12 frames. Preview callbacks post camera buffers
 * to the handler thread, which encodes them and returns them to the camera's buffer pool; in
 * privacy mode camera frames are recycled unencoded and externally supplied frames are encoded
 * instead. Capture only starts once both StartCapture and surfaceChange have run, and StopCapture
 * tears down by posting QUIT so the handler thread shuts down capture itself. captureLock
 * serializes start, stop, rotation and surface changes, while previewBufferLock keeps the preview
 * callback and the encoder thread from overlapping.
 */
package com.minovex.instavoip.video.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.VideoCodecInfo;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Camera.PreviewCallback so onPreviewFrame receives the buffers registered through
 * setPreviewCallbackWithBuffer; the camera, capture flags, sizes, bitrate and frame settings are
 * fields inherited from VideoCaptureAndroid.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoCaptureJavaAndroid extends VideoCaptureAndroid implements Camera.PreviewCallback {
    private final static String TAG = "VideoCaptureJavaAndroid";
    /**
     * Shared by every instance: filled once by the first constructor or by cacheCodecCapabilities,
     * so later instances reuse the capabilities of whichever codec type was cached first unless a
     * forced refresh happens.
     */
    private static MediaCodecInfo.CodecCapabilities codecCapabilities = null;
    static VideoCodecInfo.Codec videoCodec; // set this during constructor
    /**
     * MIME type handed to selectCodec and MediaCodec; being static, the most recent constructor's
     * codec choice applies to all instances, and an unknown codec leaves it at its previous value,
     * null at first.
     */
    static String videoCodecName = null;

    /**
     * Message.what codes for the encoder handler thread; onPreviewFrame, encodePrivacyImageFrame
     * and the stop paths post them, and the handler dispatches on getValue().
     */
    public enum EncoderMessageID {
        ENCODE_PRIVACY_BUFFER(1),
        ENCODE_CAMERA_BUFFER(2),
        QUIT(3)
        ;
        private final int value;
        private EncoderMessageID(int value) {
            this.value = value;
       }
       public int getValue() { return value; }
    }

    ByteBuffer[] inputBuffers;
    Handler mEncoderHandler;
    HandlerThread mEncoderHandlerThread;
    int mTID;
    ByteBuffer[] outputBuffers;

    /**
     * Held by onPreviewFrame and by the handler thread for each whole message, so a preview
     * callback cannot interleave with encoding or with the QUIT shutdown; tryStartCapture also
     * takes it to publish expectedFrameSize and isCaptureRunning together.
     */
    public ReentrantLock previewBufferLock = new ReentrantLock();

    /**
     * Serializes StartCapture, SetPreviewRotation and surfaceChange; it is reentrant, which lets
     * SetPreviewRotation call StartCapture while already holding it.
     */
    private ReentrantLock captureLock = new ReentrantLock();

    /**
     * Switched to YV12 in tryStartCapture when the encoder takes only planar input;
     * encodeAndProvideFrame reads it to choose a conversion.
     */
    private int cameraPreviewPixelFormat = ImageFormat.NV21;
    PixelFormat pixelFormat = new PixelFormat();
    /**
     * Size of the preview buffer pool; the same arrays cycle between camera and handler thread, so
     * when all three are waiting to be encoded the camera has no buffer to fill until one is
     * returned.
     */
    private final int numCaptureBuffers = 3;
    /**
     * Set at start to the computed buffer size; encodeAndProvideFrame rejects any frame longer
     * than this, so before the first start every non-empty frame is rejected.
     */
    private int expectedFrameSize = 0;
    /**
     * Set once the pool is registered; buffers are given back with addCallbackBuffer only while
     * this is true.
     */
    private boolean ownsBuffers = false;
    /**
     * Encoder input color format chosen in constructorWorker; -1 means no supported match was
     * found.
     */
    private int mediaCodecFormat = -1;

    /**
     * Presentation timestamp in microseconds for the next queued frame, advanced by a fixed 33333
     * per frame whatever the configured frame rate.
     */
    private long lastElapsedTime = 0;
    /**
     * Null whenever no encoder is running; tryStartCapture creates one only when this is null, and
     * shutdownCapture or a codec change releases it.
     */
    private MediaCodec mediaCodec = null;

    /**
     * Defaults the codec to H.264 before the shared setup in constructorWorker.
     */
    protected VideoCaptureJavaAndroid(int in_id,
            CameraChannel cameraParent, Camera in_camera, SurfaceHolder surface) {
        super(in_id, cameraParent, in_camera, surface);
        Log.d(TAG, "VideoCaptureJavaAndroid with implicit H.264");
        constructorWorker(in_id, VideoCodecInfo.Codec.H264, cameraParent, in_camera, surface);
    }

    protected VideoCaptureJavaAndroid(int in_id, VideoCodecInfo.Codec in_codec,
            CameraChannel cameraParent, Camera in_camera, SurfaceHolder surface) {
        super(in_id, cameraParent, in_camera, surface);
        Log.d(TAG, "VideoCaptureJavaAndroid with explicit codec: " + in_codec);
        constructorWorker(in_id, in_codec, cameraParent, in_camera, surface);
    }

    /**
     * Tears down by calling StopCapture, which posts QUIT to the encoder thread when one is alive.
     */
    public static void DeleteVideoCaptureAndroid(VideoCaptureJavaAndroid vca) {
        Log.d(TAG, "VideoCaptureJavaAndroid: DeleteVideoCaptureAndroid");
        vca.StopCapture();
    }

    /**
     * Walks MediaCodecList in index order and returns the first encoder, decoders skipped, whose
     * supported types match mimeType ignoring case, or null when none does.
     */
    @SuppressLint("NewApi")
    private static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs after super in both constructors: maps the codec to a MIME type, caches encoder
     * capabilities and picks mediaCodecFormat.
     */
    private void constructorWorker(int in_id, VideoCodecInfo.Codec in_codec,
            CameraChannel cameraParent, Camera in_camera, SurfaceHolder surface) {

        videoCodec = in_codec;
        // H.263 and H.263-1998 share the video/3gpp MIME type; any other codec is only logged.
        if(videoCodec == VideoCodecInfo.Codec.H264) {
            videoCodecName = "video/avc";
            Log.d("VideoCaptureChannelAndroid", "Codec is H.264");
        }
        else if(videoCodec == VideoCodecInfo.Codec.H263 || videoCodec == VideoCodecInfo.Codec.H263_1998) {
            Log.d("VideoCaptureChannelAndroid", "Codec is H.263");
            videoCodecName = "video/3gpp";
        }
        else {
            Log.e("VideoCaptureChannelAndroid", "UNKNOWN CODEC");
        }

        // codecInfo is dereferenced below without a null check, so a device with no encoder for
        // the MIME type throws NullPointerException in the constructor.
        MediaCodecInfo codecInfo = selectCodec(videoCodecName);
        // Only the first construction in the process queries capabilities;
        // cacheCodecCapabilities(true) is the path that refreshes them after a codec type switch.
        if(codecCapabilities == null) {
            codecCapabilities = codecInfo.getCapabilitiesForType(videoCodecName);
        }

        Log.d(TAG, "Number of camera color formats = " +
              codecCapabilities.colorFormats.length);
        Log.d(TAG, "MediaCodec name: " + codecInfo.getName());
        if (codecInfo.getName().contains("OMX.qcom")) {
            Log.e(TAG, "OMX.qcom case encoder");
        }
        // Starts with semi-planar as the preferred target; the loop below keeps it only if the
        // encoder lists it.
        mediaCodecFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        boolean bFoundPlanar = false;
        int codecFormat = -1;
        // Stops at the first semi-planar entry, and planar entries seen before it only set
        // bFoundPlanar. For a list of planar then semi-planar the loop breaks on the second entry
        // and semi-planar is kept; for planar then some other format it runs to the end and planar
        // is chosen.
        for(int i = 0; i < codecCapabilities.colorFormats.length; i++) {
            codecFormat = codecCapabilities.colorFormats[i];
            Log.e(TAG, "Codec has color format " + codecFormat);
            if(codecFormat == mediaCodecFormat) {
                Log.e(TAG, "Found YUV420 Semi-Planar support in MediaCodec");
                break;
            }
            if(codecFormat == 19) {
                bFoundPlanar = true;
                Log.e(TAG, "Found YUV420 Planar support in MediaCodec");
            }
        }
        // codecFormat holds the last entry examined, so it equals the preferred format only when
        // the loop broke on it; an empty list leaves it at -1 with bFoundPlanar false, giving
        // mediaCodecFormat -1.
        if(codecFormat != mediaCodecFormat) {
            Log.e(TAG, "Did NOT find YUV420 Semi-Planar support in MediaCodec");
            if(bFoundPlanar) {
            	Log.e(TAG, "Falling back to YUV420 Planar");
            	mediaCodecFormat = 19;
            } else {
            	Log.e(TAG, "Could not find matching and supported codec color format for camera preview");
            	mediaCodecFormat = -1;
            }
        }
    }

	/**
	 * Only logs; an encoder still held at collection time is reported, not released.
	 */
	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "VideoCaptureJavaAndroid: finalize called");
		if (mediaCodec != null) {
			Log.e(TAG, "VideoCaptureJavaAndroid: mediaCodec is NOT NULL: " + mediaCodec.hashCode());
		}
	}

	/**
	 * Each of these setters only records the value and raises codecChange; encodeAndProvideFrame
	 * rebuilds the encoder with the new settings after its next frame.
	 */
	@Override
	public void setBitrate(int bitrate) {
        Log.i(TAG,"VideoCaptureJavaAndroid setBitrate to " + bitrate);
		_bitrate = bitrate;
        codecChange = true;
    }
    @Override
    public void setFramerate(int framerate) {
    	_framerate = framerate;
        codecChange = true;
    }

    /**
     * Divides interval by the current _framerate and clamps to at least 1: 60 with rate 30 gives
     * 2, 10 with rate 30 gives 0 and becomes 1; a zero _framerate throws ArithmeticException.
     */
    @Override
    public void setIntervalrate(int interval) {
    	_frameinterval = interval / _framerate;
    	if (_frameinterval < 1) {
    		_frameinterval = 1;
    	}
        codecChange = true;
    }
    /**
     * Not locked; onPreviewFrame and encodeAndProvideFrame read isPrivacyMode on other threads,
     * and shutdownCapture leaves the encoder running while it is set.
     */
    @Override
    public void setPrivacyMode(boolean privacyMode) {
    	isPrivacyMode = privacyMode;
    }

    /**
     * Select the codec for the first time and cache the results so we don't have
     * to do this a lot.
     * @param force - force a update
     */
    public static void cacheCodecCapabilities(boolean force) {
		// Uses the static videoCodec, so it follows the last constructed instance; without force,
		// nothing is refreshed once a cache exists.
		String codecMimeType = null;

		if(videoCodec == VideoCodecInfo.Codec.H264) {
			codecMimeType = "video/avc";
		}
		else if(videoCodec == VideoCodecInfo.Codec.H263 || videoCodec == VideoCodecInfo.Codec.H263_1998) {
			codecMimeType = "video/3gpp";
		}
		else {
			Log.e(TAG, "cacheCodecCapabilities: UNKNOWN CODEC");
		}

        // With an unknown codec codecMimeType stays null, every equalsIgnoreCase check in
        // selectCodec is false and it returns null.
        MediaCodecInfo codecInfo = selectCodec(codecMimeType);
        if(codecCapabilities == null || true == force) {
            codecCapabilities = codecInfo.getCapabilitiesForType(codecMimeType);
        }
    }

    /**
     * Does real work only when both isSurfaceReady and isCaptureStarted hold; otherwise it returns
     * 0 and leaves starting to whichever of StartCapture or surfaceChange arrives second. Returns
     * -1 on a missing camera, a capture that would not stop, or any exception during setup.
     */
    private int tryStartCapture(int width, int height, int frameRate) {
        if (_camera == null) {
            Log.e(TAG, "Camera not initialized %d" + id);
            return -1;
        }

        // The two loops below only log the preview and picture formats the camera reports; nothing
        // is selected from them.
        Camera.Parameters parameters = _camera.getParameters();
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        for (Integer k : formats) {
            switch (k) {
            case ImageFormat.RGB_565:
                Log.d("tryStartCapture", "<<<<<<< RGB_565 PREVIEW FORMAT SUPPORTED");
                break;
            case 842094169: // ImageFormat.YV12
                Log.d("tryStartCapture", "<<<<<<< YV12 PREVIEW FORMAT SUPPORTED");
                break;
            case ImageFormat.YUY2:
                Log.d("tryStartCapture", "<<<<<<< YUY2 PREVIEW FORMAT SUPPORTED");
                break;
            case ImageFormat.NV16:
                Log.d("tryStartCapture", "<<<<<<< NV16 PREVIEW FORMAT SUPPORTED");
                break;
            case ImageFormat.NV21:
                Log.d("tryStartCapture", "<<<<<<< NV21 PREVIEW FORMAT SUPPORTED");
                break;
            case ImageFormat.JPEG:
                Log.d("tryStartCapture", "<<<<<<< JPEG PREVIEW FORMAT SUPPORTED");
                break;
            default:
                Log.d("tryStartCapture", "<<<<<<< SOME UNKNOWN PREVIEW FORMAT SUPPORTED");
                break;
            }
        }
        formats = parameters.getSupportedPictureFormats();
        for (Integer k : formats) {
            switch (k) {
            case ImageFormat.RGB_565:
                Log.d("tryStartCapture", "<<<<<<< RGB_565 PICTURE FORMAT SUPPORTED");
                break;
            case 842094169: // ImageFormat.YV12
                Log.d("tryStartCapture", "<<<<<<< YV12 PICTURE FORMAT SUPPORTED");
                break;
            case ImageFormat.YUY2:
                Log.d("tryStartCapture", "<<<<<<< YUY2 PICTURE FORMAT SUPPORTED");
                break;
            case ImageFormat.NV16:
                Log.d("tryStartCapture", "<<<<<<< NV16 PICTURE FORMAT SUPPORTED");
                break;
            case ImageFormat.NV21:
                Log.d("tryStartCapture", "<<<<<<< NV21 PICTURE FORMAT SUPPORTED");
                break;
            case ImageFormat.JPEG:
                Log.d("tryStartCapture", "<<<<<<< JPEG PICTURE FORMAT SUPPORTED");
                break;
            default:
                Log.d("tryStartCapture", "<<<<<<< SOME UNKNOWN PICTURE FORMAT SUPPORTED");
                break;
            }
        }

        Log.d(TAG,"tryStartCapture " + width +
                   " height " + height +" frame rate " + frameRate +
                   ", isCaptureRunning " + isCaptureRunning +
                   ", isSurfaceReady " + isSurfaceReady +
                   ", isCaptureStarted " + isCaptureStarted);

        if (isSurfaceReady && isCaptureStarted) {
            if (isCaptureRunning) {
                // A running capture is torn down first so a restart gets fresh buffers, handler
                // thread and preview settings; if the flag is still set afterwards the restart is
                // abandoned.
                StopCapture();
                if( isCaptureRunning) {
                    return -1;
                }
            }

            try {
                _camera.setPreviewDisplay(localPreview);

                // Planar encoder input is fed from YV12 preview frames; semi-planar input and the
                // no-match case of -1 use NV21.
                if(mediaCodecFormat >= 0 && mediaCodecFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                	Log.d(TAG, "Setting cameraPreviewPixelFormat to YV12");
                	cameraPreviewPixelFormat = 842094169; // ImageFormat.YV12
                }
                else {
                	Log.d(TAG, "Setting cameraPreviewPixelFormat to NV21");
                	cameraPreviewPixelFormat = ImageFormat.NV21;
                }

                // Fills pixelFormat so its bitsPerPixel is available for the NV21 size below.
                PixelFormat.getPixelFormatInfo( cameraPreviewPixelFormat, pixelFormat );

                parameters = _camera.getParameters();
                Log.i("Parameters", "Setting preview with to " + width + " and height to " + height);
                parameters.setPreviewSize(width, height);
                parameters.setPreviewFormat( cameraPreviewPixelFormat );
                parameters.setPreviewFrameRate(frameRate);
                _camera.setParameters(parameters);

                int bufSize;
                // YV12 rows are padded: the luma stride rounds width up to a multiple of 16 and
                // the chroma stride rounds half of that up to 16. For 176x144: y_stride 176,
                // y_size 25344, c_stride 96, c_size 6912, bufSize 25344 + 2*6912 = 39168.
                if(cameraPreviewPixelFormat == 842094169) { // ImageFormat.YV12
                    // Compute the stride as multiple of 16
                    int y_stride = (int) Math.ceil((double)width / 16.0) * 16;
                    int y_size = y_stride * height;
                    int c_stride = (int)Math.ceil((double)(y_stride / 2) / 16.0) * 16;
                    int c_size = c_stride * height / 2;
                    bufSize = y_size + c_size * 2;
                    Log.d("com.minovex.instavoip.video.android","YV12 bufSize = " + bufSize);
                }
                else {
                	Log.d("com.minovex.instavoip.video.android", "about to compute NV21 bufSize");
                    // Unpadded size from bits per pixel plus the inherited extraBytes margin; at
                    // 640x480 with NV21's 12 bits per pixel this is 460800 + extraBytes.
                    bufSize = width * height * pixelFormat.bitsPerPixel / 8 + extraBytes; // may need more space
                	Log.d("com.minovex.instavoip.video.android", "NV21 bufSize = " + bufSize);
                }
                // Each buffer then cycles camera, onPreviewFrame, handler thread,
                // addCallbackBuffer, back to the camera.
                for (int i = 0; i < numCaptureBuffers; i++) {
                    byte[] buffer = new byte[bufSize];
                    _camera.addCallbackBuffer(buffer);
                }
                _camera.setPreviewCallbackWithBuffer(this);
                ownsBuffers = true;

            	// A new handler thread is created on every successful start; all encoding from the
            	// preview path runs on it, one message at a time.
            	mEncoderHandlerThread = new HandlerThread("HandlerThread");
            	mEncoderHandlerThread.start();
            	mEncoderHandler = new Handler(mEncoderHandlerThread.getLooper()) {

            		@Override
            		public void handleMessage(Message msg) {
            			super.handleMessage(msg);
                        // Held for the whole message, so onPreviewFrame blocks while a frame is
                        // encoded or the capture is shut down.
                        previewBufferLock.lock();

               			if (msg.what == EncoderMessageID.QUIT.getValue()) {
               				Log.d(TAG, "looper thread got QUIT");

                			Log.d(TAG, "looper thread shutting down capture");
                			// Quitting is posted as a later message instead of done inline, so
                			// this handleMessage finishes and releases previewBufferLock before
                			// the looper stops.
                			shutdownCapture();
                			Log.d(TAG, "looper thread has shut down capture");
                			post(new Runnable() {
                				public void run() {
                					mEncoderHandlerThread.quit();
                					mEncoderHandlerThread = null;
                					Log.d(TAG, "looper thread has quit");
                				}
                			});
               			}
               			else
               			if (msg.what == EncoderMessageID.ENCODE_CAMERA_BUFFER.getValue()) {
                   			// After encoding, the camera buffer goes back into the pool, but only
                   			// while buffers are owned and the camera still exists.
                   			if (msg.obj != null) {
                   				encodeAndProvideFrame((byte[])msg.obj);
                   				if (ownsBuffers && _camera != null) {
                   					_camera.addCallbackBuffer((byte[])msg.obj);
                   				}
                   			}
               			}
               			else
                   		if (msg.what == EncoderMessageID.ENCODE_PRIVACY_BUFFER.getValue()) {
                   			// Privacy frames are not camera buffers and are not handed to the
                   			// camera afterwards.
                   			if (msg.obj != null) {
                   				encodeAndProvideFrame((byte[])msg.obj);
                   			}
                   		}
                        previewBufferLock.unlock();
            		}
            	};

                _camera.startPreview();
                // expectedFrameSize and isCaptureRunning are set under previewBufferLock so
                // onPreviewFrame never sees one updated without the other.
                previewBufferLock.lock();
                expectedFrameSize = bufSize;
                isCaptureRunning = true;
                previewBufferLock.unlock();
                _framerate = frameRate;

                // set up the encoder if it has been released
                if(mediaCodec == null) {
                	// A fresh encoder already uses the current bitrate, rate and interval, so a
                	// pending codecChange is cleared to avoid an immediate rebuild.
                	codecChange = false;
	                // Width and height are the preview size, so encoder input and camera frames
	                // share dimensions.
	                MediaFormat mediaFormat = MediaFormat.createVideoFormat(videoCodecName, width, height);
	                Log.i(TAG,"Setting Encoder bit rate to " + _bitrate);
	                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, _bitrate);
	                Log.i(TAG,"Setting Encoder framerate to " + frameRate);
	                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
	                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mediaCodecFormat);
	                Log.i(TAG,"Setting Encoder frame interval to " + _frameinterval);
	                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, _frameinterval);

	                Log.d(TAG,"encoder format: " + mediaFormat);
	                mediaCodec = MediaCodec.createEncoderByType(videoCodecName);
	                mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	                mediaCodec.start();
	                Log.d(TAG, "VideoCaptureJavaAndroid: stared media codec " + mediaCodec.hashCode());
                }

            } catch (Exception ex) {
                // Cleanup depends on whether an encoder exists: with one, QUIT goes to a live
                // handler thread so it shuts down capture there, or shutdownCapture runs here when
                // the looper is gone; without one, only the handler thread is quit.
                Log.e(TAG, "VideoCaptureJavaAndroid: Failed to start camera: " + ex.toString());
                isCaptureRunning = false;
	        	if (mediaCodec != null) {
	        		if (mEncoderHandler != null) {
	        			Looper looper = mEncoderHandler.getLooper();
	        			if (looper != null) {
	        				Thread t = looper.getThread();
	        				if (t.isAlive()) {
	        					Log.e(TAG, "VideoCaptureJavaAndroid: send message to handler to shutdown capture");
	        					mEncoderHandler.sendMessage(Message.obtain(mEncoderHandler,
	        							EncoderMessageID.QUIT.getValue()));
	        				}
	        			}
	        			else {
	        				Log.e(TAG, "VideoCaptureJavaAndroid: handler dead.  shutdownCapture here");
	        				shutdownCapture();
	        			}
	        		}
	        	}
	        	else if (mEncoderHandlerThread != null) {
	        		mEncoderHandlerThread.quit();
	        		mEncoderHandlerThread = null;
	        	}
                return -1;
            }
            isCaptureRunning = true;
            return 0;
        }
        return 0;
    }

    @Override
    public int StartCapture(int width, int height, int frameRate)
    throws Exception {
        Log.d(TAG,"StartCapture width " + width +
                   " height " + height +" frame rate " + frameRate);
        // Held across the size updates and the start attempt, and released before the throw so a
        // failed start does not leave it locked.
        captureLock.lock();

        isCaptureStarted = true;
        mCaptureWidth = width;
        mCaptureHeight = height;
        // One chroma plane of a 4:2:0 frame: 640x480 gives 76800.
        quarterFrameSize = mCaptureHeight*mCaptureWidth/4;
        mCaptureFPS = frameRate;
        // Returns 0 even when the surface is not ready yet; surfaceChange later starts capture
        // with the sizes stored here.
        int startResult = tryStartCapture(mCaptureWidth, mCaptureHeight, mCaptureFPS);
        if(startResult != 0) {
            captureLock.unlock();
            throw new Exception("Could not start camera");
        }

        captureLock.unlock();
        return startResult;
    }

    /**
     * In privacy mode the encoder is left running, and encodeAndProvideFrame needs a non-null
     * encoder to encode privacy frames.
     */
    private void shutdownCapture() {
    	Log.d(TAG, "VideoCaptureJavaAndroid: shutdownCapture called");
        try{
            Log.d(TAG, "VideoCaptureJavaAndroid: shutdownCapture stopped preview and callback");
	        if (mediaCodec != null && !isPrivacyMode) {
	        	// The field is cleared before flush, stop and release so later
	        	// encodeAndProvideFrame calls see null rather than a codec being torn down; any
	        	// failure here is only logged.
	        	MediaCodec tmp = mediaCodec;
	        	mediaCodec = null;
	        	Log.d(TAG, "VideoCaptureJavaAndroid: shutdownCapture stopped mediaCodec: " + tmp.hashCode());
	        	tmp.flush();
	        	tmp.stop();
	        	tmp.release();
	        }
	        else {
	        	Log.d(TAG, "VideoCaptureJavaAndroid: shutdownCapture mediaCodec is null or privacy mode");
	        }
        } catch(Exception e) {
            Log.e(TAG, "VideoCaptureJavaAndroid: Failed to stop mediaCodec capture");
        }
    }

    @Override
    public int StopCapture() {
    	Log.d(TAG, "VideoCaptureJavaAndroid: StopCapture called");
		// Returns 0 at once when not running; the flags are cleared before teardown so frames
		// arriving meanwhile are no longer posted for encoding.
		if (!isCaptureRunning) {
			Log.w(TAG, "VideoCaptureJavaAndroid: Capture is not running");
			return 0;
		}

		isCaptureRunning = false;
		isCaptureStarted = false;
		try {
			// the looper thread shuts down capture itself when it gets QUIT
			if (mEncoderHandler != null) {
				Looper hl = mEncoderHandler.getLooper();
				if (hl != null) {
					Thread t = hl.getThread();
					if (t.isAlive()) {
						// The handler thread shuts down capture on QUIT and then quits its looper;
						// the join waits up to 500 ms, and a thread still alive after that ends up
						// as -1 through the catch.
						mEncoderHandler.sendMessage(Message.obtain(mEncoderHandler,
								EncoderMessageID.QUIT.getValue()));
						t.join(500);
						if ( t.isAlive() ) {
							throw new Exception("Encoder thread still running!");
						}
						return 0;
					}
					else {
						Log.d(TAG, "VideoCaptureJavaAndroid: StopCapture: looper thread is dead");
					}
				}
				else {
					Log.d(TAG, "VideoCaptureJavaAndroid: StopCapture: no looper anymore");
				}
			}

			Log.d(TAG, "VideoCaptureJavaAndroid: StopCapture calling shutdownCapture()");
			// Reached only without a live handler thread, so capture is shut down directly on the
			// caller's thread.
			shutdownCapture();

		} catch (Exception ex) {
            Log.e(TAG, "VideoCaptureJavaAndroid: Failed to stop encoder handler thread?");
            return -1;
		}
		return 0;
	}

	/**
	 * Reorders a YV12 frame, whose planes are Y then V then U, into Y followed by U,V pairs; plane
	 * offsets assume no row padding. For 4x2: frameSize 8, qFrameSize 2, output[8] is U0 from
	 * input[10] and output[9] is V0 from input[8].
	 */
	public byte[] YV12toYUV420PackedSemiPlanar(final byte[] input) {
	    /*
	     * COLOR_TI_FormatYUV420PackedSemiPlanar is NV12
	     * We convert by putting the corresponding U and V bytes together (interleaved).
	     */
	    final int frameSize = mCaptureWidth * mCaptureHeight;
	    final int qFrameSize = frameSize / 4;

	    // Output has the input's length, so any bytes past the converted one-and-a-half frame
	    // sizes stay zero.
	    byte[] output = new byte[input.length];
	    System.arraycopy(input, 0, output, 0, frameSize); // Y

	    for (int i = 0; i < qFrameSize; i++) {
	        output[frameSize + i*2] = input[frameSize + i + qFrameSize]; // Cb (U)
	        output[frameSize + i*2 + 1] = input[frameSize + i]; // Cr (V)
	    }
	    return output;
	}

	/**
	 * Finds the chroma region from the capture dimensions, not the array length, so it expects an
	 * unpadded NV21 frame of mCaptureWidth by mCaptureHeight.
	 */
	public byte[] NV21toNV12(final byte[] input) {
	    /*
	     * NV21 is YUV420SP where Y is first and then interleaved VU
	     * NV12 is YUV420SP where Y is first and then interleaved UV
	     * We convert by putting the corresponding U and V bytes interleaved in the other order
	     */
	    final int frameSize = mCaptureWidth * mCaptureHeight;
	    final int hFrameSize = frameSize / 2;

	    byte[] output = new byte[input.length];
	    System.arraycopy(input, 0, output, 0, frameSize); // Y

	    // Steps two bytes at a time through the frameSize/2 chroma bytes, swapping each pair: at
	    // 4x2 the pairs at 8-9 and 10-11 are swapped.
	    for (int i = 0; i < hFrameSize; i+=2) {
	        byte b = input[frameSize + i];
	        output[frameSize + i] = input[frameSize + i + 1];
	        output[frameSize + i + 1] = b;
	    }
	    return output;
	}

    /**
     * Runs on the handler thread for camera and privacy buffers: converts and queues one frame,
     * drains all ready output to VideoFeedAndroid, then rebuilds the encoder if a setter raised
     * codecChange.
     */
    @SuppressLint("NewApi")
	@Override
	public void encodeAndProvideFrame(byte[] buffer) {
        // Frames longer than the size computed at start are dropped with a warning.
        if (buffer.length <= expectedFrameSize) {
			if(mediaCodec != null) {
	        	// feed the media codec
	            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
	            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

	            // A timeout of -1 blocks until the encoder frees an input slot, so a stalled
	            // encoder also stalls the handler thread and, through previewBufferLock,
	            // onPreviewFrame.
	            int inputBufferIndex = mediaCodec.dequeueInputBuffer( -1 );
	            if (inputBufferIndex >= 0) {
	            	ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
	            	// A frame that fits is copied and queued with its own length; a larger one is
	            	// not copied, and the slot is queued at full capacity with whatever it already
	            	// held so it still goes back to the encoder.
	            	if (buffer.length <= inputBuffer.capacity()) {
		                inputBuffer.clear();
		                // Privacy frames are queued as given, in whatever layout the caller
		                // supplied.
		                if (isPrivacyMode) {
		                	if (mediaCodecFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
		                	    inputBuffer.put(buffer);
		                	}
		                	else {
		                	    inputBuffer.put(buffer);
		                	}
		                } else {
			                if (cameraPreviewPixelFormat == 842094169) { // ImageFormat.YV12
			                	if (mediaCodecFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
			                		// YV12 devices provide a planar format, just need to swap U and V
			                		int yStride = (int) Math.ceil(mCaptureWidth / 16.0) * 16;
			                		int cStride = (int) Math.ceil((yStride / 2) / 16.0) * 16;
			                		int vOff = yStride * mCaptureHeight;
			                		int uOff = vOff + cStride * (mCaptureHeight / 2);
			                		for (int r = 0; r < mCaptureHeight; r++) inputBuffer.put(buffer, r * yStride, mCaptureWidth);
			                		for (int r = 0; r < mCaptureHeight / 2; r++) inputBuffer.put(buffer, uOff + r * cStride, mCaptureWidth / 2);
			                		for (int r = 0; r < mCaptureHeight / 2; r++) inputBuffer.put(buffer, vOff + r * cStride, mCaptureWidth / 2);
			                	}
			                	else {
			                		inputBuffer.put(YV12toYUV420PackedSemiPlanar(buffer));
			                	}
			                }
			                else {
			                	// NV21 devices provide a semi-planar format, just need to swap U and V
			                    inputBuffer.put(NV21toNV12(buffer));
			                }
		                }
		                // Each queued frame advances the timestamp by 33333 microseconds, about
		                // 1/30 s, so the frame queued n-th carries n*33333.
		                long presentationTimeUS = lastElapsedTime;
		                inputBuffer.limit(buffer.length);
		                mediaCodec.queueInputBuffer( inputBufferIndex, 0, buffer.length, presentationTimeUS, 0);
		                lastElapsedTime += 33333;  // fixed at 30 fps rate for now... hack
	            	}
	            	else {
	            		long presentationTimeUS = lastElapsedTime;
	            		Log.e(TAG, "encodeAndProvideFrame preview data too long for encoder: " + buffer.length);
	            		mediaCodec.queueInputBuffer( inputBufferIndex, 0, inputBuffer.capacity(), presentationTimeUS, 0);
	            		lastElapsedTime += 33333;  // fixed at 30 fps rate for now... hack
	            	}
	            }
	            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	            // This polls for output without waiting. The loop
	            // below then drains any further ready output with a zero timeout.
	            int outIndex = mediaCodec.dequeueOutputBuffer(info, 0);

	            if(outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
		            // A buffers-changed result refreshes only the local array read by the drain
		            // below; format-changed and other negative codes are logged, and in each of
		            // these cases output is picked up on a later call.
		            if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                    outputBuffers = mediaCodec.getOutputBuffers();
	                    Log.d(TAG, "encoder output buffers changed");
		            }
		            else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
		                MediaFormat newFormat = mediaCodec.getOutputFormat();
		                Log.d(TAG, "encoder output format changed: " + newFormat);
		            }
		            else if (outIndex < 0) {
		                Log.d(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + outIndex);
		            }
		            else {
		                while(outIndex >= 0) {
			                // Each ready buffer is copied from info.offset for info.size bytes
			                // into a new array and handed to VideoFeedAndroid with cameraContext.
			                ByteBuffer encoderOutputBuffer = outputBuffers[outIndex];
			                if (encoderOutputBuffer == null) {
			                	Log.d(TAG, "encoderOutputBuffer " + outIndex + " was null");
			                } else {
			                	encoderOutputBuffer.position(info.offset);
			                	encoderOutputBuffer.limit(info.offset + info.size);
				                byte[] outData = new byte[info.size];
				                encoderOutputBuffer.get(outData);
				                VideoFeedAndroid.ProvideCameraFrame(outData, outData.length, cameraContext);
			                }
			                // mucho important for the next dequeue to throw the buffer back
			                mediaCodec.releaseOutputBuffer( outIndex, false );
				            // see if there is more to be had
				            outIndex = mediaCodec.dequeueOutputBuffer(info, 0);
		                }
		            }
	            }

	            // Runs after the drain, so output the old encoder had ready is delivered before it
	            // is stopped.
	            if (codecChange || (mediaCodec == null) ) {
	                Log.i(TAG,"VideoCaptureJavaAndroid: encodeAndProvideFrame codec change");
	                codecChange = false;

	                // reset the format from the previous config
	                int tries = 0;
	                // Retries only while mediaCodec is still null, up to 11 attempts in all since
	                // tries 0 through 9 each allow another pass; once an instance exists, a
	                // failure in configure or start ends the loop with that instance kept.
	                while (true) {
	                	try {
		                	if (mediaCodec != null) {
		                		mediaCodec.stop();
		                		mediaCodec.release();
		                		mediaCodec = null;
		                	}
		                    // Rebuilt from the stored capture size and the current _bitrate,
		                    // _framerate and _frameinterval.
		                    MediaFormat mediaFormat = MediaFormat.createVideoFormat(videoCodecName, mCaptureWidth, mCaptureHeight);
		                    Log.i(TAG,"VideoCaptureJavaAndroid: encodeAndProvideFrame codec change set bitrate to " + _bitrate);
		                    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, _bitrate);
		                    // A fixed maximum input size is set on this rebuild path; the encoder
		                    // created in tryStartCapture sets none.
		                    mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 60000);
		                    Log.i(TAG,"encodeAndProvideFrame codec change set framerate to " + _framerate);
		                    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, _framerate);

		                    // we have to use the setup we found in the constructor...
		                    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mediaCodecFormat);

		                    Log.i(TAG,"encodeAndProvideFrame codec change set frameinterval to " + _frameinterval);
		                    mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, _frameinterval);
		                    Log.d(TAG, "encoder format change: " + mediaFormat);
		                    mediaCodec =  MediaCodec.createEncoderByType(videoCodecName);
		                    mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		                    mediaCodec.start();
		                    Log.d(TAG, "VideoCaptureJavaAndroid: encodeAndProvideFrame started mediaCoded " + mediaCodec.hashCode());
		               		break;
	                	} catch (Exception e) {
	                		Log.e(TAG, "encodeAndProvideFrame failed reopening mediaCode");
	                		if (mediaCodec == null && tries++ < 10) continue;
	                		break;
	                	}
	                }
	            }
	            if(mediaCodec == null ) {
	                Log.e(TAG, "VideoCaptureJavaAndroid: encodeAndProvideFrame codec is NULL!");
	            }
            }
	        else {
	        	// Without an encoder, devices whose Build.DEVICE contains "tcc" get the raw
	        	// preview buffer forwarded unencoded with length expectedFrameSize; on others the
	        	// frame goes nowhere.
	        	if(Build.DEVICE.contains("tcc")) {
	        		VideoFeedAndroid.ProvideCameraFrame(buffer, expectedFrameSize, cameraContext);
	        	}
	        	Log.e(TAG,"This is generic Android so there is still a f$%$#@ng race condition");
	        }
        }
        else {
        	Log.w(TAG, "encodeAndProvideFrame INVALID SIZE");
        }
	}

    @Override
    public void encodePrivacyImageFrame(byte[] buffer) {
    	// Posted only in privacy mode and only once a handler thread exists; otherwise the frame
    	// is dropped without a log.
    	if ( isPrivacyMode && buffer != null)  {
    		if (mEncoderHandler != null) {
    			mEncoderHandler.sendMessage(Message.obtain(mEncoderHandler,
    					EncoderMessageID.ENCODE_PRIVACY_BUFFER.getValue(),buffer));
    		}
    	}
    }

    // pass through point for java API
	@Override
    public void onPreviewFrame(byte[] data, Camera camera) {
		// make sure we aren't switching mode (private <-> capture)
	    previewBufferLock.lock();
	    mTID = android.os.Process.myTid();
	
	    // While capturing, the buffer goes to the handler thread, which hands it back to the
	    // camera after encoding; in privacy mode it is handed back at once so the pool never
	    // drains; in any other case it is not returned and the pool shrinks by one.
	    if ( isCaptureRunning && !isPrivacyMode && data!=null ) {
			if (mEncoderHandler != null) {
				mEncoderHandler.sendMessage(Message.obtain(mEncoderHandler,
						EncoderMessageID.ENCODE_CAMERA_BUFFER.getValue(),data));
			}
	    } else if ( isPrivacyMode && ownsBuffers && data!=null ) {
	    	camera.addCallbackBuffer(data);
	    }
	    previewBufferLock.unlock();
    }

    /**
     * Does nothing without a camera. A running capture is stopped, the orientation changed, and
     * capture restarted at the saved size and rate; a failed restart unlocks captureLock before
     * rethrowing.
     */
    @Override
	public void SetPreviewRotation(int rotation) throws Exception {
        Log.d(TAG, "SetPreviewRotation:" + rotation);
        if (_camera != null) {
        	captureLock.lock();
            int width = 0;
            int height = 0;
            int framerate = 0;
            boolean wasRunning = isCaptureRunning;
            if (wasRunning) {
                width = mCaptureWidth;
                height = mCaptureHeight;
                framerate = mCaptureFPS;
                StopCapture();
            }

            // Turns the rotation into the opposite direction: 90 gives 270, 270 gives 90, 0 stays
            // 0.
            int resultRotation = (360 - rotation) % 360;
            _camera.setDisplayOrientation(resultRotation);
            if (wasRunning) {
              try {
                Log.i(TAG, "StartCapture called from SetPreviewRotation");
                StartCapture(width, height, framerate);
              } catch (Exception e) {
                captureLock.unlock();
            	  throw e;
              }
            }
            captureLock.unlock();
        }
    }

    /**
     * Records the holder as the preview display and retries the start with the sizes from the last
     * StartCapture; before any StartCapture isCaptureStarted is false and this only records the
     * surface, and a failure from tryStartCapture here is not reported to the caller.
     */
    @Override
    public void surfaceChange(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "VideoCaptureAndroid::surfaceChange");

        captureLock.lock();
        isSurfaceReady = true;
        localPreview = holder;
        tryStartCapture(mCaptureWidth, mCaptureHeight, mCaptureFPS);
        captureLock.unlock();
    }
}
