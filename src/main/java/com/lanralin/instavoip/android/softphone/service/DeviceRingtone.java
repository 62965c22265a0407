/*
 * Singleton that drives the audible cues of a call: the incoming ringtone, a repeating
 * call-waiting beep when more than one line is in use, and an outgoing ringback chosen by country
 * code. initialize() must run first, because it stores the Context and creates the ToneGenerators
 * and the MediaPlayer that the other methods use. It also registers the instance on the default
 * EventBus when the device-ringtone setting is on. Call status events then pass through
 * changeByCallStatus(), which calls play() for INCOMING, startRingback() for OUTGOING_RINGBACK and
 * stop() for the ending states. Answer, reject, hangup and transfer UI events all call stop(). The
 * enum's fields are read and written from event threads and from timer threads.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.util.Log;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.AppConstants;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallAnswerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.SNAPApplication;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single-element enum gives one process-wide instance, reached as DeviceRingtone.INSTANCE, which
 * IVService.onCreate() initializes.
 */
public enum DeviceRingtone {
    INSTANCE;

    private static final String TAG = "DeviceRingtone";
    /**
     * Set by play() when it starts a device ringtone and cleared by stopAndroidRingtone();
     * isPlaying() reports whether it is set, and play() will not start a second ringtone while it
     * is.
     */
    private Ringtone mAndroidRingtone = null;
    private Context mContext = null;
    /**
     * Read from the use_device_ringtone property in initialize(); when false there is no EventBus
     * registration and no ringback ToneGenerator, and play() and stopAndroidRingtone() skip the
     * device ringtone.
     */
    private boolean usingDeviceRingtones = false;
    /**
     * Generator for the US-style ringback tone that startRingback() uses; it is released and
     * recreated on each initialize().
     */
    private ToneGenerator mRingbackTone = null;
    /**
     * Generator for the call-waiting beep, at volume 80 on the voice-call stream; it is created
     * whatever the ringtone setting is.
     */
    private ToneGenerator tg = null;


    private IVService mService;
    /**
     * Plays the asset-based ringbacks; stopRingback() sets it to null when it was playing, and
     * playMediaRingback() creates a new one when needed.
     */
    private MediaPlayer mRingback;
    Timer callWaitingTimer;
    TimerTask callWaitingTimerTask;
    /**
     * Checked on every timer tick; startCallWaitingTone() sets it false and stopCallWaitingTone()
     * sets it true, so a tick that fires after a stop cancels itself instead of beeping.
     */
    private boolean stopCallWaiting=true;

    /**
     * Initialize path for playing ringtones based on configuration
     *
     * @param context      Context from which a ringtone can be retrieved
     * @param ivSoftPhoneService Service class itself
     */
    public void initialize(final Context context, IVService ivSoftPhoneService) {
        mContext = context;
        mService = ivSoftPhoneService;

        usingDeviceRingtones = AndroidSoftphone.getBooleanProperty("use_device_ringtone", AppConstants.DEFAULT_USE_DEVICE_RINGTONE);

        // The isRegistered check lets initialize() run again without registering twice, which
        // EventBus would reject with an exception.
        if (usingDeviceRingtones && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Any earlier generator is released first, so a repeated initialize() does not hold two
        // native tone resources.
        if (mRingbackTone != null) {
            mRingbackTone.release();
            mRingbackTone = null;
        }
        if (usingDeviceRingtones)
            mRingbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 75);

        if (tg != null) {
            tg.release();
        }
        tg = new ToneGenerator (AudioManager.STREAM_VOICE_CALL, 80);
        if (mRingback != null) {
            mRingback.release();
        }
        mRingback = new MediaPlayer();
    }

    public boolean usingDeviceRingtone() {
        return usingDeviceRingtones;
    }

    public void play() {
        // With two or more lines in use the new call is a waiting call, so only the call-waiting
        // beep sounds; vibration and the ringtone are for a first call only.
        if (IVService.getInstavoipMgr().linesInUseCount() > 1) {
            startCallWaitingTone();
        } else {
            AndroidSoftphone.androidSoftphone.checkVibratePhone();

            // The null check keeps a repeated INCOMING event from starting another ringtone while
            // one is already sounding.
            if (usingDeviceRingtones && (mAndroidRingtone == null)) {
                if (mContext == null) {
                    AppLog.e(TAG, "Unable to play tone, DeviceRingtone was never initialized");
                } else {
                    AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

                    AppLog.d(TAG, "Playing device ringtone at volume: " + currentVolume +
                            " with max available: " + audio.getStreamMaxVolume(AudioManager.STREAM_RING));

                    // The default ringtone is looked up on each play, so a change to the system
                    // setting applies to the next call.
                    Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    mAndroidRingtone = RingtoneManager.getRingtone(mContext, ringtone);
                    mAndroidRingtone.play();
                }
            }
        }
    }

    public void stopAndroidRingtone() {
        // Vibration is stopped even when device ringtones are off.
        AndroidSoftphone.androidSoftphone.stopVibratePhone();

        if (usingDeviceRingtones) {
            if (mAndroidRingtone != null) {
                try {
                    mAndroidRingtone.stop();
                } catch (RuntimeException e) {
                    AppLog.d(TAG, "Exception caught trying to stop ringtone", e);
                }
            }

            // The field is cleared whether or not stop() threw, so isPlaying() turns false either
            // way.
            mAndroidRingtone = null;
        }
    }

    /**
     * Silences the ringtone, the call-waiting beep and the ringback together, so any end-of-call
     * event can stop whatever is sounding.
     */
    public void stop() {
        stopAndroidRingtone();
        stopCallWaitingTone();
        stopRingback();
    }

    public boolean isPlaying() {
        return (mAndroidRingtone != null);
    }

    public void onEventBackgroundThread(final CallTransferUIEvent event) {
        stop();
    }

    /**
     * The status of the line brought to the foreground is applied again, so switching to a ringing
     * line starts its ringtone and switching to an active one stops the sounds.
     */
    public void onEventBackgroundThread(final ForegroundLineChangeEvent event) {
        CallStatusEvent.CallStatus cs = IVService.getInstavoipMgr().getLineStatus(event.getLineID());
        changeByCallStatus(cs);
    }

    /**
     * Runs on the posting thread, unlike the handlers that run on a background thread.
     */
    public void onEvent(final CallStatusEvent event) {
        AppLog.d(TAG, "Received call status event");
        changeByCallStatus(event.getCallStatus());
    }

    /**
     * Statuses not listed fall to default and leave the current sounds as they are.
     */
    private void changeByCallStatus(CallStatusEvent.CallStatus cs) {
        switch (cs) {
            case ACTIVE:
                stop();
                break;
            case HANGUP:
                stop();
                break;
            case IDLE:
                stop();
                break;
            case INCOMING:
                play();
                break;
            case OUTGOING_RINGBACK:
                startRingback();
                break;
            case FAILED:
                stop();
                break;
            default:
                break;
        }
    }

    public void onEventBackgroundThread(CallAnswerUIEvent event) {
        AppLog.d(TAG, "Received CallAnswerUIEvent");
        stop();
    }

    public void onEventBackgroundThread(CallRejectUIEvent event) {
        AppLog.d(TAG, "received CallRejectUIEvent");
        stop();
    }

    public void onEventBackgroundThread(CallHangupUIEvent event) {
        AppLog.d(TAG, "received CallHangupUIEvent");
        stop();
    }

    public void startRingback() {
        String[] EU = {"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK"};

        AppLog.d(TAG, "setting ringback");

        // Case-insensitive country match: for example "ie" hits the GB/IE/NZ branch and loads
        // uk_ringback.mp3, "fr" upper-cases to "FR", which is in EU, giving eu_ringback.mp3, and
        // "CA" falls through to the US tone.
        if (SNAPApplication.countryCode.equalsIgnoreCase("US")) {
            mRingbackTone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
        } else if (SNAPApplication.countryCode.equalsIgnoreCase("GB") || SNAPApplication.countryCode.equalsIgnoreCase("IE") || SNAPApplication.countryCode.equalsIgnoreCase("NZ")) {
            playMediaRingback("ringbacks/uk_ringback.mp3");
        } else if (SNAPApplication.countryCode.equalsIgnoreCase("AU")) {
            playMediaRingback("ringbacks/au_ringback.mp3");
        } else if (SNAPApplication.countryCode.equalsIgnoreCase("JP")) {
            playMediaRingback("ringbacks/jp_ringback.mp3");
        } else if (Arrays.asList(EU).contains(SNAPApplication.countryCode.toUpperCase())) {
            playMediaRingback("ringbacks/eu_ringback.mp3");
        } else {
            mRingbackTone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
        }


    }

    /**
     * An existing player is reused unless it is playing; a playing player is torn down and
     * replaced, since setDataSource needs a player in the idle state, and a player left idle by
     * stopRingback()'s reset() can take a new source directly.
     */
    private void playMediaRingback(String mediaFile) {

        try {
            Log.w(TAG, "710 playMediaRingback");
            if (mRingback == null) {
                mRingback = new MediaPlayer();
                Log.w(TAG, "710 created new mediaPlayer");
            } else if (mRingback.isPlaying()) {
                mRingback.stop();
                mRingback.reset();
                mRingback.release();
                mRingback = new MediaPlayer();
                Log.w(TAG, "710 created new mediaPlayer");
            }
        } catch (Exception e) {
            Log.w(TAG, "710 failed to create new mediaplayer.");
            e.printStackTrace();
        }
        try {
            // The asset descriptor gives an offset and a length inside the package, so the player
            // reads just that file; the descriptor may be closed once setDataSource returns.
            AssetFileDescriptor afd = mContext.getAssets().openFd(mediaFile);
            mRingback.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mRingback.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mRingback.setLooping(true);
            // prepareAsync returns at once and playback starts in the OnPreparedListener; looping
            // keeps the ringback going until stopRingback().
            mRingback.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRingback.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mRingback.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning false marks the error as not handled here, so MediaPlayer goes on to
                // call its completion listener.
                return false;
            }
        });
    }

    public void stopRingback() {
        if (mRingbackTone != null) {
            mRingbackTone.stopTone();
        }

        try {
            // A playing player is released and dropped, so the next playMediaRingback() builds a
            // new one; a player that is not playing is only reset to idle so it can be reused.
            if (mRingback != null && mRingback.isPlaying()) {
                mRingback.stop();
                mRingback.reset();
                mRingback.release();
                mRingback = null;

            } else if (mRingback != null) {
                mRingback.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void startCallWaitingTone() {

        // Any earlier timer is cancelled before a new daemon timer starts, so only one beep
        // schedule runs at a time.
        if (callWaitingTimer != null) {
            callWaitingTimer.cancel();
        }
        stopCallWaiting = false;
        callWaitingTimer = new Timer("MetronomeTimer", true);

        callWaitingTimerTask = new TimerTask() {
            public void run() {
                if(stopCallWaiting == true){
                    cancel();
                } else {
                    tg.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
                }
            }
        };

        // First beep after 100 ms, then one every 5000 ms, so beeps fall near 0.1, 5.1, 10.1 s and
        // so on.
        callWaitingTimer.scheduleAtFixedRate(callWaitingTimerTask, 100, 5000);
        // Local copies tie the helper thread to this call's timer and task, so a later call that
        // replaces the fields keeps its own schedule.
        final Timer timer = callWaitingTimer;
        final TimerTask task = callWaitingTimerTask;

        // Stops the call waiting tone after 30 seconds
        new Thread(new Runnable() {
            // This thread cancels the timer started by this call of the method 30 s later.
            public void run() {
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After the 30000 ms sleep, about six beeps have sounded (0.1 to 25.1 s); an
                // interrupted sleep is only logged and ends the beeps early.
                tg.stopTone();
                task.cancel();
                timer.cancel();
            }
        }).start();

    }

    public void stopCallWaitingTone() {

       // The flag is set before cancelling, so a tick that runs before the cancel takes effect
       // stops itself rather than beeping.
       stopCallWaiting = true;
        tg.stopTone();
        if(callWaitingTimerTask != null) {
            callWaitingTimerTask.cancel();
        }
        if(callWaitingTimer != null) {
            callWaitingTimer.cancel();
        }
    }

}
