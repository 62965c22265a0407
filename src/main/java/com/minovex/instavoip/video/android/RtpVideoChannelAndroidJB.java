/*
 * Decodes received RTP video with an Android MediaCodec and renders it onto a caller-supplied
 * surface. setSurface builds, configures and starts the decoder, or tears it down when given null,
 * and it registers a receive callback on the base channel. Each incoming frame reaches
 * OnDecoderRecvCallbackAndroid.call, which feeds it to the decoder and polls once for output.
 * mDecoder is shared across these paths under mDecoderLock, and the callback also holds
 * mIsRunningLock for its whole run. setRenderMode, releaseDecoder and finalize change or free the
 * same decoder under the same lock.
 */
package com.minovex.instavoip.video.android;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.minovex.instavoip.VideoEngine;
import com.minovex.instavoip.video.ISurface;
import com.minovex.instavoip.video.RtpVideoChannel;
import com.minovex.instavoip.video.RtpVideoChannelPlatform;
import com.minovex.instavoip.video.VideoCodecInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bytedeco.javacpp.BytePointer;

public class RtpVideoChannelAndroidJB extends RtpVideoChannelAndroid implements RtpVideoChannelPlatform {

	private static final String TAG = "IVE-FVP-Android";
	
	private MediaCodec mDecoder;
	/**
	 * Scaling mode applied to the decoder at configure time in setSurface, and to a live decoder
	 * by setRenderMode when it changes.
	 */
	private int mRenderMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;
	/**
	 * Starting frame size for the decoder input format; the callback overwrites it with the
	 * decoder's output size, so a later setSurface configures at that size.
	 */
	private int mWidth = 352;
	private int mHeight = 288;
	private MediaFormat mMediaFormat = null;
	/**
	 * Last queue-to-render delay passed to setAudioSyncBufferHint, kept so the hint is sent only
	 * when the value changes.
	 */
	private long mDelay = 0;
	
	private VideoCodecInfo.Codec rxVideoCodec = null;
	
	// *** Synchnonize mDecoder and mDecoderLock because we don't want a race
	// condition where mDecoder is null by the time we're ready to work with it
	private final Lock mDecoderLock = new ReentrantLock();
	
	/**
	 * Holds the flag that tells the receive callback whether mDecoder is started and may be fed.
	 * The file's other code reads and writes isRunning directly under mDecoderLock or
	 * mIsRunningLock, not through these methods.
	 */
	public class mDecoderRunningSynchronized {
		private boolean isRunning = false;	// May be touched by multiple threads
		
		public mDecoderRunningSynchronized() {
			isRunning = false;
		}
		
		public synchronized boolean isRunning() {
			return isRunning;
		}
		
		/**
		 * Takes mIsRunningLock as well as the monitor, so the flag cannot change while a receive
		 * callback is working on the decoder.
		 */
		public synchronized void setIsRunning(boolean bIsRunning) {
			mIsRunningLock.lock();
				isRunning = bIsRunning;
			mIsRunningLock.unlock();
		}
		
	}
	
	private final mDecoderRunningSynchronized mDecoderRunning = new mDecoderRunningSynchronized();
	
	/**
	 * Held by the receive callback for its whole run, taken before mDecoderLock.
	 */
	private Lock mIsRunningLock = new ReentrantLock();
	
	protected RtpVideoChannelAndroidJB(RtpVideoChannel chan) {
		super(chan);
		
		rxVideoCodec = chan.rxCodec();
	}
	
	@Override
	@SuppressLint("NewApi")
	public void setRenderMode(VideoEngine.RenderMode mode) throws Exception {
		// Maps the engine's render mode to a MediaCodec scaling mode. MAINTAIN_RATIO_FILL and
		// MAINTAIN_2X_RATIO_FILL scale to fit, and every other mode crops. Without a decoder, the
		// value is only stored and is applied by the next setSurface.
		if (!usesJavaDecoder())
			throw new Exception("Unsupported operation");
		
		int old_render_mode = mRenderMode;
		
		switch (mode) {
		case MAINTAIN_RATIO_FILL:
		case MAINTAIN_2X_RATIO_FILL:
			mRenderMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;
			break;
		default:
			mRenderMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
			break;
		}
		
		mDecoderLock.lock();
		try {
			if (mDecoder != null) {
				// Skips the codec call when the mapped mode equals the previous one.
				if (mRenderMode != old_render_mode) {
					Log.i("setRenderMode", "setVideoScalingMode (so mDecoder not null)");
					mDecoder.setVideoScalingMode(mRenderMode);
				}
			}
		} finally {
			mDecoderLock.unlock();
		}
	}
	/**
	 * Release the decoder. Stops and sets decoder to NULL.
	 */
	@Override
	@SuppressLint("NewApi")
	public void releaseDecoder() {
		try {
			mDecoderLock.lock();
			if (this.mDecoder != null) {
				Log.d("releaseDecoder", "releaseDecoder mDecoder not null so stop and release");
				// Clears the flag before stopping, so a callback that acquires the lock afterwards
				// sees the decoder as not running.
				mDecoderRunning.isRunning = false;
				
				mDecoder.stop();
				mDecoder.release();
				mDecoder = null;
			}
			else
				Log.d("releaseDecoder","releaseDecoder mDecoder IS NULL");
		} catch (Exception ex) {
			Log.e("releaseDecoder", "Exception releasing decoder: " + ex.toString());
		}
		finally {
			mDecoderLock.unlock();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void finalize() throws Throwable
	{
		// Performs the same teardown as releaseDecoder before the superclass finalizer runs.
		try {
			mDecoderLock.lock();
			if (this.mDecoder != null) {
				Log.d("setSurface", "finalize mDecoder not null so stop and release");
				mDecoderRunning.isRunning = false;
				mDecoder.stop();
				mDecoder.release();
				mDecoder = null;
			}
			else
				Log.d("setSurface","finalize mDecoder IS NULL");

		} catch (Exception ex) {
			Log.e("RtpVideoChannelAndroidJB","Exception in finalize method: " + ex.toString());
		}
		finally {
			mDecoderLock.unlock();
		}
	        
	    super.finalize();
	}
	

	@SuppressLint("NewApi")
	@Override
	public void setSurface(ISurface surface, Object surfaceView) throws UnsupportedOperationException {
		try
		{
			Log.i("setSurface", "RtpVideoChannelAndroidJB setSurface called with surface == " + surface);
			mDecoderLock.lock();
			// This exception is raised inside the try, so the catch below logs it and it does not
			// reach the caller.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				throw new UnsupportedOperationException("Unsupported operation");
			
			// A null surface stops and frees the decoder and unregisters the receive callback,
			// which ends decoding.
			if (surface == null) {
				Log.i("setSurface", " surface == null");
				if (this.mDecoder != null) {
					Log.i("setSurface", "mDecoder is NOT null so release");
					mDecoderRunning.isRunning = false;
					
					mDecoder.stop();
					mDecoder.release();
					mDecoder = null;
					mDecoderLock.unlock();
					mDecoderLock.lock();
				} else {
					Log.i("setSurface", " mDecoder is NULL already");
				}
				baseChan.setOnAndroidDecoderRecvListener (null);
				return;
			}
	
			Log.i("setSurface", " surface NOT null");
			baseChan.setSurface(surface);
			// Registers the callback before the decoder is started. Until isRunning is set further
			// down, incoming frames are skipped.
			baseChan.setOnAndroidDecoderRecvListener (new OnDecoderRecvCallbackAndroid());
	
			// Seems like we're supposed to stop the decoder before calling configure
			if (mDecoderRunning.isRunning) {
				Log.i("setSurface", " mDecoderIsRunning TRUE");
				mDecoderRunning.isRunning = false;
				
				mDecoder.stop();
			} else {
				Log.i("setSurface", "surface mDecoderIsRunning FALSE");
			}
			
			String mime = null;
			
		    // Only H.264 and both H.263 variants get a MIME type. For any other codec, mime stays
		    // null and mMediaFormat keeps its previous value, so the attempts below may fail.
		    if (rxVideoCodec == VideoCodecInfo.Codec.H264) {
		    	mime = "video/avc";
		        mMediaFormat = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
		    } else if (rxVideoCodec == VideoCodecInfo.Codec.H263 || rxVideoCodec == VideoCodecInfo.Codec.H263_1998) {
		    	mime = "video/3gpp";
		        mMediaFormat = MediaFormat.createVideoFormat(mime, mWidth, mHeight);		
		    } else {
		    	Log.e("RtpVideoChannelAndroidJB", "UNKNOWN VIDEO CODEC");
		    }
		    
	
			// Up to four attempts. A failure releases and nulls the decoder, so the next attempt
			// creates a fresh one after a 300 ms pause. After four failures, mDecoder is left
			// null.
			for (int i = 0; i < 4; i++) {
			    try {
			    	if (mDecoder == null) {
			    		Log.i("setSurface", "mDecoder is null");
				        mDecoder = MediaCodec.createDecoderByType(mime);
				        Log.i("setSurface", "mDecoder has been created: " + mDecoder.toString());
			    	}
			        mDecoder.configure(mMediaFormat, (Surface) surface.getSurface(), null, 0);
			        
			        mDecoder.setVideoScalingMode(mRenderMode);
				    
			        mDecoder.start();
			        
			        mDecoderRunning.isRunning = true;
			        
			        return;
			    } catch(Exception e1) {
			    	Log.e("setSurface", "Exception configuring decoder so release: " + e1.toString());
			    	if (mDecoder != null)
			    		mDecoder.release();
			    	mDecoder = null;
			        try {
						Thread.sleep(300);
					} catch (Exception e2) {
						Log.e("setSurface", "Thread.sleep exception " + e1.toString());
						Log.e("setSurface", "Giving up on decoder due to exceptions");
					}
			    }
			}
			
			Log.e("setSurface", "Giving up on decoder due to exceptions");
			mDecoder = null;
		} catch (Exception ex) {
			Log.e("setSurface", "Exception in setSurface: " + ex.toString());
		} 
		finally {
			mDecoderLock.unlock();
		}
	}
	
    /**
     * Receives each frame from the base channel, queues it to the decoder, and polls once for
     * output to render.
     */
    public class OnDecoderRecvCallbackAndroid extends RtpVideoChannel.OnDecoderRecvCallback
    {
    	@SuppressLint("NewApi")
		@Override
		protected void call(BytePointer buffer, int size) {
    		
    		ByteBuffer[] decoderInputBuffers = null;
    		ByteBuffer inputBuffer = null;
    		int inputBufferIndex = -1;
    		int outputBufferIndex = -1;
    		MediaCodec.BufferInfo bufferInfo = null;
    		
    		int dequeueInputTimeoutUs = 30000;
    		int dequeueOutputTimeoutUs = 10000;

    		mIsRunningLock.lock();
    		// Frames that arrive while the decoder is stopped or not yet configured are discarded
    		// without touching mDecoder.
    		if (mDecoderRunning.isRunning) {
	    		try {
	    			mDecoderLock.lock();
	    			
	                // Copies the native buffer into a Java array, because the codec input buffer
	                // is filled from it.
	                byte[] data = new byte[size];
	                buffer.get(data, 0, size);
	    	    	
	    			decoderInputBuffers = mDecoder.getInputBuffers();
	    			mDecoder.getOutputBuffers();
	    			
	                // Waits at most 30000 µs for a free input slot. If none comes free, this frame
	                // is lost and the output poll below still runs.
	                inputBufferIndex = mDecoder.dequeueInputBuffer(dequeueInputTimeoutUs);
	    
	                if (inputBufferIndex >= 0) {
	                	inputBuffer = decoderInputBuffers[inputBufferIndex];
	                    ((Buffer) inputBuffer).clear();
	                    inputBuffer.put(data);
	    
                		// Stamps the frame with SystemClock.elapsedRealtime(). The output branch
                		// subtracts this stamp from the same clock to measure delay.
                		long presentationTimeUs = SystemClock.elapsedRealtime();
		                mDecoder.queueInputBuffer(inputBufferIndex, 0, data.length, presentationTimeUs, 0);
	                } else {
	                    // No free input buffer, so drop the frame
	                    Log.e(TAG, "decoder drop incoming frame");
	                }
		            
					bufferInfo = new MediaCodec.BufferInfo();
	
					// Only one output buffer is taken per incoming frame, waiting up to 10000 µs.
					outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, dequeueOutputTimeoutUs);
	
					if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					    // no output available yet
					    Log.d(TAG, "no output from decoder available");
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					    ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
					    Log.d(TAG, "decoder output buffers size change " + outputBuffers.length);
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					    MediaFormat newFormat = mDecoder.getOutputFormat();
					    Log.d(TAG, "mDecoder output format changed: " + newFormat);
	
					    // Records the decoded size so the peer is told and the next setSurface
					    // configures at this size.
					    mWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH);
					    mHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
	
					    baseChan.informPeerResolutionChange(mWidth, mHeight);
					} else if (outputBufferIndex < 0) {
					    // let's ignore it
					    Log.w(TAG, "unexpected result from mDecoder.dequeueOutputBuffer: " +
					            outputBufferIndex);
					} else {
					    // Render the decoded frame to the surface and release the buffer
					    mDecoder.releaseOutputBuffer(outputBufferIndex, true);
	
						// Example: if the frame was stamped at 5000 and rendered at 5120, mDelay
						// becomes 120 and that is sent as the audio sync hint.
						long currentTime = SystemClock.elapsedRealtime();

						if (mDelay != (currentTime - bufferInfo.presentationTimeUs)) {
							mDelay = (currentTime - bufferInfo.presentationTimeUs);
							baseChan.setAudioSyncBufferHint((int) mDelay);
						}
					}
	    		} catch (Exception ex) {	    			
	    			Log.e("OnDecoderRecvCallbackAndroid", "Exception: " + ex.toString());
	    		}
	    		finally {
	    			mDecoderLock.unlock();
	    		}
    		}
    		mIsRunningLock.unlock();
    	}
}
}
