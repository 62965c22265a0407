/*
 * A camera preview surface that picks a preview frame rate from the camera's supported ranges and
 * drives a native capture engine (VideoCaptureAndroid). The constructors set mFrameRate through
 * constructorWorker, which wraps each supported fps range in a FrameRate, fits the requested rate
 * into it, and keeps the range with the smallest percent difference. start() does nothing until
 * setCameraChannel has been called; it then builds the engine once, passing it the channel's
 * resolution and mFrameRate. stop() and close() drop the engine, so the setters and sendImageFrame
 * are ignored until the next start(). isStarted records whether capture is running, and
 * setPrivacyMode reads it.
 */
package com.minovex.instavoip.video.android;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.VideoCodecInfo;

import java.util.List;

public class CameraPreview extends SurfaceView {
    private final static String TAG="IVE-FVP-Android";
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private VideoCaptureAndroid mCapture = null;
    private CameraChannel cameraChannelParent = null;
    /**
     * Set true only after StartCapture returns without throwing, and set false by stop().
     */
    private boolean isStarted = false;
    /**
     * Field initializers run before the constructor body, so this default of 20 stays whenever the
     * camera reports no fps ranges.
     */
    private int mFrameRate = 20; // Default
    
    /**
     * One supported preview range in whole frames per second. getSetFR must be called before
     * getSetFRDifference, because the difference is computed from the values getSetFR stores.
     */
    public class FrameRate 
    {
    	private int min = 0;
    	private int max = 0;
    	private int setFR = 0;
    	private int desiredFR = 0;
    	private double setDiff = 0;
    	
    	public FrameRate(int min, int max)
    	{
    		Log.i(TAG, "FrameRate constructor called with min = " + min + ", max = " + max);
    		this.min = min;
    		this.max = max;
    	}
 
    	// set the Frame Rate to match the desired frame rate.  Return the frame rate that was set.
    	public int getSetFR(int desiredFR)
    	{	
    		this.desiredFR = desiredFR;
    		// if desired frame rate is within range, set it.
    		if (desiredFR >= min && desiredFR <=max )
    		{
    			Log.i(TAG, "CameraPreview FrameRate getSetFR desiredFR of " + desiredFR + " is in range");
    			setFR = desiredFR;
    		}
    		// else find out which limit is closer and use that limit.
    		else
    		{
    			Log.i(TAG, "CameraPreview FrameRate getSetFR desiredFR of " + desiredFR + " is NOT in range");
    			// Below the range minDiff is always the smaller distance, so min is used; above it
    			// max is used. For example, with range 15..30, a request of 10 gives 15 and a
    			// request of 40 gives 30.
    			int minDiff = Math.abs(min - desiredFR);
    			Log.i(TAG, "CameraPreview FrameRate getSetFR minDiff is " + minDiff);
    			int maxDiff = Math.abs(desiredFR - max);
    			Log.i(TAG, "CameraPreview FrameRate getSetFR maxDiff is " + maxDiff);
    			if ( minDiff < maxDiff )
    			{
    				Log.i(TAG, "CameraPreview FrameRate getSetFR use maxDiff");
    				setFR = min;
    			}
    			else
    			{
    				Log.i(TAG, "CameraPreview FrameRate getSetFR use minDiff");
    				setFR = max;
    			}
    		}
    		return setFR;
    	}
    	
    	 // we want to return the percent difference between setFR and desiredFR
    	 public double getSetFRDifference()
    	 {
    	     // Percent difference relative to the mean of the two rates. For example, desired 10
    	     // and set 15 give avg 12.5 and diff -5, so the result is 40. If both rates are 0 the
    	     // division gives NaN.
    	     double avg = (desiredFR + setFR)/2.0;
    	     double diff = desiredFR - setFR;
    	     return Math.abs((diff/avg)*100);
    	 }
    	
    	public int getMin()
    	{
    		return min;
    	}
    	
    	public int getMax()
    	{
    		return max;
    	}
    		
    }

    public CameraPreview(Context context, Camera camera) {
        super(context);
        
        Log.i(TAG, "CameraPreview constructor (2) called");
        constructorWorker(camera, mFrameRate);
    }

    public CameraPreview(Context context, Camera camera, int targetFrameRate ) {
        super(context);
        
        Log.i(TAG, "CameraPreview constructor (1) called with targetFrameRate " + targetFrameRate);
        constructorWorker(camera, targetFrameRate);
    }
    
    private void constructorWorker( Camera camera, int targetFrameRate )
    {
    	int desiredFR = targetFrameRate;
    	// -1 means no range has been chosen yet, which lets the first range always win.
    	double setDiff = -1;
    	    	
    	Log.i(TAG, "CameraPreview constuctorWorker called with targetFrameRate " + targetFrameRate);
     
    	mCamera = camera;
        mHolder = getHolder();
    	
        if(mCamera != null)
        {
            Camera.Parameters param = mCamera.getParameters();
            List<int[]> fpslist = param.getSupportedPreviewFpsRange();
            // If the list is empty, neither loop runs and mFrameRate keeps its default of 20
            // rather than the target.
            FrameRate framerates[] = new FrameRate[fpslist.size()];
            
            for( int i = 0; i < fpslist.size(); i++ )
            {
            	// Android reports fps ranges scaled by 1000, for example 15000..30000. Integer
            	// division truncates, so 7500 becomes 7.
            	framerates[i] = new FrameRate(fpslist.get(i)[0]/1000, fpslist.get(i)[1]/1000 );
            }
            
            for( int i = 0; i < framerates.length; i++ )
            {
            	int tempSetFR = framerates[i].getSetFR(desiredFR);
            	double tempSetDiff = framerates[i].getSetFRDifference();
            	
            	// select the range that most closely matched the desired frame rate.
            	if( (tempSetDiff < setDiff) || ( setDiff < 0) )
            	{
            		setDiff = tempSetDiff;
                	Log.i(TAG, "CameraPreview constructorWorker setting mFrameRate to " + tempSetFR);
                	mFrameRate = tempSetFR;
            	}
            }
        }
        else {
        	// since we can't get camera parameters, just set the frame rate to the desired frame rate
    		mFrameRate = targetFrameRate;
        }
        
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Releases the native engine when this object is garbage collected without close() having
        // been called.
        close();
    }
    
    public void close() {
    	if(mCapture != null) {
    		// Unlike stop(), close() releases the engine through DeleteVideoCaptureAndroid rather
    		// than StopCapture, and it does not change isStarted.
    		mCapture.DeleteVideoCaptureAndroid(mCapture);
    		mCapture = null;
    	}
    }
    
    public int getFrameRate() {
    	return mFrameRate;
    }
    
    
    public void setCameraChannel(CameraChannel chan) {
    	cameraChannelParent = chan;
    }
    
    public void setBitrate(int bitrate) {
    	Log.i(TAG,"CameraPreview setBitrate called with bitrate " + bitrate);
    	// Values passed before start() are not stored, so they are not applied when an engine is
    	// built later.
    	if (mCapture != null) {
    		mCapture.setBitrate(bitrate);
    	}
    	else {
        	Log.i(TAG,"CameraPreview setBitrate mCapture is null");    		
    	}
    }
    
    public void setFramerate(int framerate) {
    	if (mCapture != null) {
    		mCapture.setFramerate(framerate);
    	}
    }
    
    public void setIntervalrate(int interval) {
    	if (mCapture != null) {
    		mCapture.setIntervalrate(interval);
    	}
    }
    
    /**
     * The privacy flag is passed to the engine only when one exists. When
     * effectCamera is set, a private request stops a running capture. Otherwise start() is
     * attempted if capture is not running. Its errors are only printed.
     */
    public void setPrivacyMode(boolean isPrivate, boolean effectCamera) {
    	if (mCapture != null) {
    		mCapture.setPrivacyMode(isPrivate);
    	}
    	if (effectCamera){
    		// With effectCamera set, a non-private request while capture is running changes
    		// nothing here.
    		if (isPrivate && isStarted) {
    			stop();
    		} else if (!isStarted){
        		try {
        			start();
        		} catch ( Exception e){
        			e.printStackTrace();
        		}
    		}
    	}
    }
    
    /**
     * Dropped when no capture engine exists, e.g. after stop().
     */
    public void sendImageFrame( byte[] data) {
        if (mCapture != null) {
            mCapture.encodePrivacyImageFrame(data);
        }
    }
    
    public void start() throws Exception {
    	Log.d(TAG,"CameraPreview start called");
    	
    	// Without a channel, start() returns silently and isStarted stays false.
    	if ( cameraChannelParent != null ) {
    		
	        try {
		        // Get the resolution
		        int width = cameraChannelParent.getResolution().width();
		        int height = cameraChannelParent.getResolution().height();
		        
		            // Create the underlying native capture engine
		        	if( mCapture == null ) {
			            // Devices whose name contains "tcc" use the factory overload that takes no
			            // codec. Other devices read the transmit codec from the channel's platform
			            // object, which must be a CameraChannelAndroid; any other type throws
			            // ClassCastException, which is logged and rethrown below.
			            if( Build.DEVICE.contains("tcc") == false ) {
		            		CameraChannelAndroid camChan = (CameraChannelAndroid)cameraChannelParent.getPlatformObject();
		            		VideoCodecInfo.Codec txVideoCodec = camChan.txCodec();
			            	Log.d(TAG,"CameraPreview start mCapture null so call factory build with codec " + txVideoCodec);
		            	
			                mCapture = VideoCaptureAndroid.Factory.build(0, txVideoCodec, cameraChannelParent, mCamera, mHolder);
			            }
			            else {
			                mCapture = VideoCaptureAndroid.Factory.build(0, cameraChannelParent, mCamera, mHolder);
			            }
		        	}
		
		            // Advance resolution to the parent
		            cameraChannelParent.informResolutionChange(width, height);
		
		            // Start the preview process
		            Log.i(TAG,"CameraPreview start() calling StartCapture with width " + width + " and height " + height);
		            mCapture.StartCapture(width, height, mFrameRate);
		            
		            isStarted = true;
		
	        } catch (Exception e) {
	            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
	            // The exception is rethrown after logging; setPrivacyMode catches it and only
	            // prints it.
	            throw(e);
	        }
        }
    }

    public void stop() {
    	if( mCapture != null ) {
    		// Stop the preview process
    		mCapture.StopCapture();
    		isStarted = false;
            mCapture = null;
    	}
    }
    
    public void surfaceChange(SurfaceHolder holder, int format, int w, int h) {
        // The stored holder is tested, not the one passed in.
        if (mHolder.getSurface() == null){
          // preview surface does not exist
          return;
        }

          // pass the new surface settings to the capture engine
          try {
              // With no engine, for example after stop(), this throws NullPointerException, which
              // the catch logs, and mHolder stays unchanged.
              mCapture.surfaceChange(holder, format, w, h);
              // mHolder is replaced only after the engine accepts the new surface, and the next
              // engine build uses this holder.
              mHolder = holder;
          } catch (Exception e){
              Log.d(TAG, "Error starting camera preview: " + e.getMessage());
          }
      }

    
    public boolean hasValidCamera() {
    	// Devices whose name contains "tcc" count as having a camera even when mCamera is null.
    	return (Build.DEVICE.contains("tcc") || mCamera != null);
    }
}
