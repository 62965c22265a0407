/*
 * Models a voicemail greeting and keeps the user's greetings in a shared static list.
 * GetGreetingsTask fetches the user's greeting audio records in the background. Back on the UI
 * thread it turns each record into a Greeting, notes the highest index seen, flags the one
 * matching the application's default index, sorts the list by index and tells the fragment to
 * refresh. Separately, an instance can record a new greeting through WavFormatHelper and play it
 * back with a MediaPlayer; setupRecorder must run before recording or playback.
 */
package com.lanralin.snapmobileandroid.objects;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.drawer.GreetingsFragment;
import com.lanralin.snapmobileandroid.utilities.helpers.WavFormatHelper;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Greeting implements Comparable<Greeting>{
    private final static String TAG = "Greeting";
    /**
     * Filled by GetGreetingsTask, which appends to it and then sorts it ascending by index.
     */
    public static ArrayList<Greeting> myGreetings = new ArrayList<Greeting>();
    
    String name;
    int index;
    String filename, remotePath, length, fileDate;
    boolean defaultGreeting;
    
    public final static String greetingFileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/snap_new_greeting.wav";
    private MediaRecorder greetingRecorder = null;
    private MediaPlayer greetingPlayer = null;
    WavFormatHelper wavFormatHelper = null;
    
    /**
     * Highest greeting index from the last fetch. It is reset to 0 when a fetch result arrives and
     * stays 0 if parsing fails partway.
     */
    public static int maxGreetingIndex = 0;

    public Greeting(String name, int index) {
        this.name = name;
        this.index = index;
        defaultGreeting = false;
    }
    
    public String getName() {
        return this.name;
    }

    public int getIndex() {
        return this.index;
    }
    
    public String getFilename() {
    	return this.filename;
    }
    
    public String getLength() {
    	return this.length;
    }
    
    public String getFileDate() {
    	return this.fileDate;
    }
    
    public String getRemotePath() {
    	return this.remotePath;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDefaultGreeting(boolean defaultGreeting) {
        this.defaultGreeting = defaultGreeting;
    }
    
    public void setLength(String length) {
    	this.length = length;
    }
    
    public void setFileDate(String fileDate) {
    	this.fileDate = fileDate;
    }
    
    public void setRemotePath(String remotePath) {
    	// Removes every "amp;", so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
    	this.remotePath = remotePath.replace("amp;", "");
    }
    
    public boolean isDefaultGreeting() {
        return defaultGreeting;
    }
    
    public static class GetGreetingsTask
    extends AsyncTask<Object,Void,JSONObject>{
		
		GreetingsFragment frag;
		Context context;
		
		@Override
		protected JSONObject doInBackground(Object... params) throws InvalidParameterException {
			// The params must be the fragment first and a Context second; the Context is used only
			// for the message printed when parsing fails.
			frag = (GreetingsFragment)params[0];
			context = (Context)params[1];
			
			JSONObject JSONholder = null;
			String user = User.getExtension();
			String domain = User.getDomain();
			String object = "audio";
			String action = "read";
			String addl = "user="+user+"&domain="+domain+"&type=greeting&format=json";
		
		 	 JSONholder = com.lanralin.snapmobileandroid.SNAPApplication.getApiJSONObjectData(object, action, addl);

			 return JSONholder;
		}
	       
	       @Override
	       protected void onPostExecute(JSONObject jarray){
	    	   int maxIndex = 0;
               Greeting.maxGreetingIndex = 0;
	    	   // A null result skips parsing, but the list is still sorted and the fragment still
	    	   // refreshed.
	    	   if(jarray!=null){
		    	   try {
		    		   Iterator<String> jkeys = jarray.keys();
		    		   while(jkeys.hasNext()){
		    			   String key = jkeys.next();
		    			   JSONObject obj = jarray.getJSONObject(key);
		    			   String name = obj.getString("moh_script");
		    			   String filename = obj.getString("filename");
		    			   String indexString = obj.getString("index");
		    			   String length = obj.getString("length");
		    			   String fileDate = obj.getString("filedate");
		    			   String remotePath = obj.getString("remotepath");
		    			   
		    			   int index = Integer.parseInt(indexString);
		    			   
		    			   if (index > maxIndex) {
		    				   maxIndex = index;
		    			   }
		    			   
		    			   // A greeting with an empty script name is listed under its file name
		    			   // instead.
		    			   if(name == null || name.length() == 0) {
		    				   name = filename;
		    			   }

		    			   Greeting greeting = new Greeting(name, index);
		    			   greeting.setFileDate(fileDate);
		    			   greeting.setLength(length);
		    			   greeting.setRemotePath(remotePath);
		    			   // Only the greeting whose index equals the application's default
		    			   // greeting index is flagged as the default.
		    			   if(index == com.lanralin.snapmobileandroid.SNAPApplication.DefaultGreetingIndex) {
	    				   		greeting.setDefaultGreeting(true);
		    			   }
		    			   Greeting.myGreetings.add(greeting);
		    		   }
                       // Set only after every record has parsed, so a JSON error leaves it at 0
                       // while greetings added before the error stay in the list.
                       Greeting.maxGreetingIndex = maxIndex;
	    		   } catch (JSONException e) {
		    		   System.err.println(context.getString(R.string.general_exception_pe_get_answering_rules));
		    	   }
	    	   }
	    	   
	    	   Collections.sort(Greeting.myGreetings);
	    	   
	    	   frag.onUpdate();
	       }
	   }
    
    /**
     * For comparing two Greetings by index: returns 1 if this is greater, 0 if equal, -1 if less
     * @param g the greeting to compare with
     */
    @Override
	public int compareTo(Greeting g) {
		// Orders ascending by index, so index 1 comes before index 3; Collections.sort in
		// onPostExecute relies on this.
		return this.index>g.index?1:this.index==g.index?0:-1;
	}

    public void setupRecorder() {
        wavFormatHelper = new WavFormatHelper();
    }
    
    long startTime = 0;

    public void startRecord() throws IllegalStateException, IOException {
    	startTime = System.currentTimeMillis();
        wavFormatHelper.startRecording();
    }

    public void stopRecord() {
      	long currentTime = System.currentTimeMillis();
      	long estimatedTime = currentTime - startTime;
      	// Formats the elapsed time as MM:SS, with minutes taken modulo 60. For example, 75,000 ms
      	// gives "01:15" and 3,661,000 ms gives "01:01".
      	this.length = String.format("%02d:%02d", 
      		    TimeUnit.MILLISECONDS.toMinutes(estimatedTime) % TimeUnit.HOURS.toMinutes(1),
      		    TimeUnit.MILLISECONDS.toSeconds(estimatedTime) % TimeUnit.MINUTES.toSeconds(1)
      		);
      	wavFormatHelper.stopRecording();
    }

    public MediaPlayer playbackRecording() {
    	
    	// The player is created once and plays the helper's file. If prepare fails, it is released
    	// and null is returned, so the next call tries again; later calls resume it only when it
    	// is not already playing.
    	if (greetingPlayer == null) {
    		greetingPlayer = new MediaPlayer();
	        try {
	        	greetingPlayer.setDataSource(wavFormatHelper.getFilename());
	        	greetingPlayer.prepare();
	        	greetingPlayer.start();
	        } catch (IOException e) {
	            System.err.println("prepare() failed in playback recording");
	            greetingPlayer.release();
	            greetingPlayer = null;
	        }
    	} else if (!greetingPlayer.isPlaying()) {
    		greetingPlayer.start();
    	}
    	
    	return greetingPlayer;
    }

    /**
     * Only pauses, so the next call to playbackRecording resumes the same player.
     */
    public void pauseRecording() {
        if (greetingPlayer != null) {
        	greetingPlayer.pause();
            
        }
    }
    
    /**
     * Frees the player and the recorder, so the next playback creates a new player for the current
     * file.
     */
    public void release() {
        if (greetingRecorder != null) {
            greetingRecorder.release();
            greetingRecorder = null;
        }

        if (greetingPlayer != null) {
            greetingPlayer.release();
            greetingPlayer = null;
        }
    }
    
}
