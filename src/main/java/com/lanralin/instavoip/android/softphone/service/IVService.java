/*
 * Android service that hosts the call engine and owns the audio routing around calls. onCreate()
 * sets up the audio manager, a MediaSession on Lollipop and later, a connectivity receiver, and
 * the engine that other classes reach through the static getInstavoipMgr(). It then initializes
 * DeviceRingtone and registers on the default EventBus, while onStartCommand() puts the service in
 * the foreground with its ongoing notification. Call status and UI events from the bus drive the
 * rest: incoming calls either open CallActivity or are rejected, headset buttons are captured
 * while a call is ringing or in progress, and output requests switch among handset, speaker and
 * Bluetooth. Activities bind through IVServiceBinder and call its methods directly.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.events.AudioOutputChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AudioOutputSelectionUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallAnswerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSpeakerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.MediaButtonHeadsetHookPressUIEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.garnelio.service.NotificationIntent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class IVService extends Service {
    public static final String IV_SERVICE = "com.govoip1.ivService";
    private static final String TAG = "IV_Service";
    /**
     * Notification id passed to startForeground().
     */
    public static final int fgServiceID = 72521;
    /**
     * Static and volatile so that getInstavoipMgr() can be read from other classes and threads; it
     * is null until onCreate() builds the engine.
     */
    private static volatile InstavoipManager instavoipManager = null;
    /**
     * Created only on API 21 and later; enableDisableHandsetMediaButtons() touches it only on
     * those versions.
     */
    private static MediaSession mediaSession = null;
    private AudioManager audioMgr = null;
    private ConnectionMonitor mConnectionMonitor = null;
    private final IBinder mBinder = new IVServiceBinder();
    private BluetoothLocal btL;
    /**
     * Incremented on each bind or rebind and decremented on each unbind.
     */
    private int mBoundActivityCount = 0;

    @Override
    public void onCreate() {
        AppLog.i(TAG, "creating IVService.");
        audioMgr = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mediaSession = new MediaSession(getApplicationContext(), TAG);

        // The speakerphone is forced off at start, so a call begins on the earpiece path.
        speakerMode(false);

        mConnectionMonitor = new ConnectionMonitor();
        // Receives connectivity broadcasts until onDestroy() unregisters it.
        registerReceiver(mConnectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        try {
            // If construction throws, the error is logged through wtf and the static field keeps
            // its earlier value.
            instavoipManager = new InstavoipManager(this, audioMgr);
        } catch (Exception e) {
            AppLog.wtf(TAG, "Exception while initializing InstaVoIP library, can't continue", e);
        }

        DeviceRingtone.INSTANCE.initialize(getApplicationContext(), this);

        // Registered last, once the audio manager, the engine and DeviceRingtone that the event
        // handlers use have been set up.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBoundActivityCount++;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mBoundActivityCount++;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBoundActivityCount--;
        super.onUnbind(intent);
        // Returning true asks the system to call onRebind() when a client binds again, which keeps
        // the bind count in step.
        return true;
    }

    /**
     * Static so that code without a binding, such as DeviceRingtone, can reach the engine.
     */
    public static InstavoipManager getInstavoipMgr() {
        return instavoipManager;
    }

    public void setRingMode() {
        instavoipManager.setRingMode();
    }

    private void checkAppStatus(int lineID) {
        // Opens CallActivity in incoming mode for the line; NEW_TASK is required when starting an
        // Activity from a service context.
        Intent intent = new Intent(this, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The call type is passed as the enum's ordinal, so CallActivity must map the int back
        // using the same constant order.
        intent.putExtra("com.govoip1.CallActivity.key_call_type", CallActivity.CallActivityType.INCOMING.ordinal());
        intent.putExtra("com.govoip1.CallActivity.key_line_id", lineID);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "Service onDestroy() called");
        unregisterReceiver(mConnectionMonitor);
        Notifications.cleanup();
        EventBus.getDefault().unregister(this);
        if (instavoipManager != null) instavoipManager.shutdown();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        AppLog.d(TAG, "Service onDestroy() complete");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.i(TAG, "Starting InstaVoIP service.");
        // The system passes a null intent when it restarts a sticky service; in that case the
        // foreground notification and the Bluetooth helper are not set up again here.
        if (intent != null) {
            Context ctx = getApplicationContext();

            // The intent to launch when the user clicks the expanded notification
            Intent notIntent = NotificationIntent.getOngoingNotificationIntent();
            startForeground(fgServiceID, Notifications.INSTANCE.buildNotification(notIntent, ctx, this));
            btL = new BluetoothLocal(getApplicationContext());
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    public void resetIVP() {
    }

    public void speakerMode(boolean b) {
        try {
            // Work happens only when the state actually changes; echo cancellation is then
            // reapplied from the echocancellation.enable preference, which defaults to false, and
            // any exception is logged.
            if (audioMgr.isSpeakerphoneOn() != b) {
                audioMgr.setSpeakerphoneOn(b);
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);
                instavoipManager.enableEchoCanceller(SP.getBoolean("echocancellation.enable", false));
            }
        } catch (Exception e) {
            AppLog.w(TAG, "Error getting MainChannel for speakerMode");
        }
    }

    public boolean isSpeakerModeOn() {
        return audioMgr.isSpeakerphoneOn();
    }

    public boolean adjustStreamVolume(int direction, int flags) {
        // Adjusts the stream type the call engine reports, not a fixed stream; the result is
        // always true.
        audioMgr.adjustStreamVolume(instavoipManager.getDeviceProperties().getStreamType(), direction, flags);
        return true;
    }

    public void setVolumeControl(Activity instance) {
        // During a call, the given Activity's volume keys control the engine's call stream; with
        // no lines in use they control the ring stream.
        if (instavoipManager != null && instavoipManager.linesInUseCount() > 0) {
            instance.setVolumeControlStream(instavoipManager.getDeviceProperties().getStreamType());
        } else {
            instance.setVolumeControlStream(AudioManager.STREAM_RING);
        }
    }

    public void setAudioOutputMode(AudioOutputModes outputMode) {
        // The old route is torn down before the new one is set up. The change event is posted only
        // when the mode actually changes. Bluetooth needs btL, which onStartCommand() creates, or
        // which is created here when missing.
        if (mCurrentOutputMode != outputMode) {
            // For example, going from Speaker to Bluetooth first calls speakerMode(false), then
            // starts btL and turns SCO on, then posts one AudioOutputChangeEvent.
            switch (mCurrentOutputMode) {
                case Bluetooth:
                    audioMgr.setBluetoothScoOn(false);
                    btL.stop();
                    break;
                case Handset:
                    // Leaving Handset sets MODE_IN_CALL, the same mode its setup sets.
                    audioMgr.setMode(AudioManager.MODE_IN_CALL);
                    break;
                case Speaker:
                    speakerMode(false);
                    break;
            }
            mCurrentOutputMode = outputMode;

            switch (mCurrentOutputMode) {
                case Bluetooth:
                    if (btL == null) btL = new BluetoothLocal(getApplicationContext());
                    btL.start();
                    audioMgr.setBluetoothScoOn(true);
                    break;
                case Handset:
                    audioMgr.setMode(AudioManager.MODE_IN_CALL);
                    break;
                case Speaker:
                    speakerMode(true);
                    break;
            }

            EventBus.getDefault().post(new AudioOutputChangeEvent(mCurrentOutputMode));
        }
    }

    /**
     * Starts at Handset, matching the speaker-off state set in onCreate(); within this class only
     * setAudioOutputMode() changes it.
     */
    public AudioOutputModes mCurrentOutputMode = AudioOutputModes.Handset;

    public enum AudioOutputModes {
        Handset,
        Speaker,
        Bluetooth
    }

    public enum GainType {
        TX,
        RX
    }

    /**
     * Runs on a background thread, so switching the audio route does not block the UI.
     */
    public void onEventBackgroundThread(AudioOutputSelectionUIEvent event) {
        setAudioOutputMode(event.getOutputMode());
    }

    public void onEventBackgroundThread(CallAnswerUIEvent event) {
        AppLog.d(TAG, "Received CallAnswerUIEvent");
    }

    /**
     * Runs on the main thread because the incoming branch starts an Activity.
     */
    public void onEventMainThread(CallStatusEvent event) {

        // While a PSTN call is active, an INCOMING status event posts a reject for its line.
        if (MainActivityTabbed.onPSTNCall && event.getCallStatus() == CallStatusEvent.CallStatus.INCOMING) {
            // If we're on an ongoing PSTN call, we need to
            // decline the incoming call.
            EventBus.getDefault().post(new CallRejectUIEvent(event.getLineID()));
        } else if (event.getCallStatus() == CallStatusEvent.CallStatus.INCOMING) {
            // Below three participants, the call screen opens for the line and headset buttons are
            // captured; when the debug auto-answer option is on, an answer is also posted at once.
            if (instavoipManager.totalParticipants() >= 3) {
                // If we somehow get a third call, we need to
                // decline the incoming call.
                EventBus.getDefault().post(new CallRejectUIEvent(event.getLineID()));
            } else {
                checkAppStatus(event.getLineID());
                enableDisableHandsetMediaButtons(true);

                if (AndroidSoftphone.mAutoAnswerDebugOption) {
                    EventBus.getDefault().post(new CallAnswerUIEvent(event.getLineID()));
                }
            }
        } else if (event.getCallStatus() == CallStatusEvent.CallStatus.OUTGOING_RINGBACK) {
            enableDisableHandsetMediaButtons(true);
        } else if ((event.getCallStatus() == CallStatusEvent.CallStatus.IDLE) && (instavoipManager.linesInUseCount() == 0)) {
            // Buttons are released and the audio mode goes back to normal only when the last line
            // goes idle; an IDLE event while another line is in use changes neither.
            enableDisableHandsetMediaButtons(false);

            audioMgr.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void onEventBackgroundThread(CallSpeakerUIEvent event) {
        AppLog.d(TAG, "Received CallSpeakerUIEvent");
        // Applies the requested speaker state through speakerMode(), which does nothing when the
        // state already matches.
        speakerMode(event.getSpeakerState());
    }

    /**
     * On API 21 and later, a MediaSession callback turns headset-hook presses into
     * MediaButtonHeadsetHookPressUIEvent; older versions register RemoteControlReceiver with
     * AudioManager instead.
     */
    public void enableDisableHandsetMediaButtons(boolean enable) {
        if (audioMgr != null) {
            if (enable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaSession.setCallback(new MediaSession.Callback() {
                        @Override
                        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                            AppLog.d(TAG, "MediaButtonEvent");

                            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                                KeyEvent ke = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                                switch (ke.getKeyCode()) {
                                    case KeyEvent.KEYCODE_HEADSETHOOK:
                                        EventBus.getDefault().post(new MediaButtonHeadsetHookPressUIEvent(ke));
                                        break;
                                }
                            }

                            // Other keys and actions get the default MediaSession.Callback
                            // handling.
                            return super.onMediaButtonEvent(mediaButtonIntent);
                        }
                    });

                    // The session is made active, flagged to handle media buttons and marked as
                    // playing, so that button presses are routed to it.
                    mediaSession.setActive(true);
                    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

                    // Position 0 at speed 1.0, time-stamped with elapsedRealtime as PlaybackState
                    // expects.
                    PlaybackState state = new PlaybackState.Builder()
                            .setActions(1590L)
                            .setState(PlaybackState.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime())
                            .build();

                    mediaSession.setPlaybackState(state);
                } else {
                    audioMgr.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
                            RemoteControlReceiver.class.getCanonicalName()));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Disabling leaves the callback in place; deactivating the session is what
                    // stops the routing.
                    mediaSession.setActive(false);
                } else {
                    audioMgr.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(),
                            RemoteControlReceiver.class.getName()));
                }
            }
        }
    }

    /**
     * Guards loadAndroidTrustedCAStore() so the system CA store is copied into the engine once per
     * process; it is set before loading, so a failed attempt is not retried.
     */
    private static boolean mLoadedTrustedCAStore = false;

    public static void loadAndroidTrustedCAStore() {
        if (!mLoadedTrustedCAStore) {
            mLoadedTrustedCAStore = true;

            try {
                // AndroidCAStore loaded with null parameters gives the device's system and
                // user-installed root certificates.
                KeyStore ks = KeyStore.getInstance("AndroidCAStore");
                ks.load(null, null);
                Enumeration<String> aliases = ks.aliases();

                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

                    // A certificate the engine refuses is logged and skipped, so the remaining
                    // ones still load.
                    try {
                        InstavoipManager.loadRootCertificate(cert.getEncoded());
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Error loading certificate;");
                    }
                }

            } catch (KeyStoreException e) {
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returned from onBind(); clients call getService() to reach this instance directly, which
     * works only for clients in the same process.
     */
    public class IVServiceBinder extends Binder {
        public IVService getService() {
            return IVService.this;
        }
    }
}
