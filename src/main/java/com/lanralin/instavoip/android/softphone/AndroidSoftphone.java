/*
 * Sets up the process-wide state the softphone shares through static fields and accessors: crash
 * reporting, an uncaught-exception hook that hangs up every line, the analytics tracker, the
 * database, and two property sets. One set is read-only settings from a raw resource; the other is
 * a JSON-serialised DeviceProperties kept in a private file. onCreate must run before any static
 * property getter is used, since it creates the properties object those getters read. Activity
 * lifecycle callbacks track which activity is in the foreground. Helper methods manage audio
 * focus, audio mode and incoming-call vibration through Android system services.
 */
package com.lanralin.instavoip.android.softphone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.devices.DeviceProperties;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Base application class for holding static storage
 * Modify the @ReportsCrashes to your needs
 */
@ReportsCrashes(
        formUri = "http://crash-reports.example/acra-app/_design/acra-storage/_update/report",
        httpMethod = HttpSender.Method.PUT,
        customReportContent = {
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT
        },
        reportType = HttpSender.Type.JSON,
        resToastText = R.string.crash_toast_text,
        logcatArguments = { "-t", "300", "*:W" },
        formUriBasicAuthLogin = "YOUR_ACRA_LOGIN",
        formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD",
        mode = ReportingInteractionMode.TOAST
)
public class AndroidSoftphone extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AndroidSoftphone";
    public static final String DebugCode = "306#";
    // Singleton reference assigned in onCreate; it stays null until the application object has
    // been created.
    public static AndroidSoftphone androidSoftphone;
    public static boolean showParticipantListFullMessage = false;
    // Stays null until onCreate, so any static property getter called earlier throws a
    // NullPointerException.
    private static Properties softphoneProperties;
    // A null value means no custom device file exists or it could not be read;
    // haveCustomDeviceProperties relies on this.
    private static Properties mCustomDeviceProperties;
    // Holds the class name of the resumed activity, or an empty string while none is resumed.
    private static String mVisibleActivity = "";
    public static boolean mAutoAnswerDebugOption = false;
    private static boolean useRtpCallback = false;
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;

    private Tracker mTracker;
    // Replaces the default handler so that an uncaught crash first ends all calls, then passes the
    // crash on to the handler that was installed before.
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "UncaughtExceptionHandler started." );
                try {
                    // A null manager makes the loop throw a NullPointerException, which is caught
                    // below, so the crash still reaches the default handler.
                    InstavoipManager iv = IVService.getInstavoipMgr();
                    for (int i = 0; i < iv.getTotalNumberOfLines(); i++)
                        iv.hangupLine(i);
                } catch (NullPointerException e1) {
                    // valiantly ignored
                    e1.printStackTrace();
                }        
                Log.e(TAG, "UncaughtExceptionHandler hung up all lines." );
                Log.e(TAG, "UncaughtExceptionHandler finished." );
                // Delegating keeps normal crash handling, such as the process kill and the system
                // dialog, after the lines are hung up.
                androidDefaultUEH.uncaughtException(thread, ex);
        }
    };
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    // Created lazily on first use; synchronized so threads calling concurrently share a single
    // tracker instance.
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker_config);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialised first, so crashes during the rest of onCreate are also reported.
        ACRA.init(this);

        registerActivityLifecycleCallbacks(this);

        // store the default android uncaught exception handler
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // set the exception handler
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Declare the focusChangeListener outside of the requestAudioFocus method, so we can reuse it with abandonAudioFocus.
        focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.w(TAG, "Focus change: " + focusChange);
            }
        };

        // Published before the property loading below, so getAndriodSoftphoneContext works from
        // this point on.
        androidSoftphone = (AndroidSoftphone) getApplicationContext();

        DatabaseManager.init(getApplicationContext());

        mCustomDeviceProperties = new Properties();
        // Loads into the object just created; if the file is missing or unreadable the field is
        // reset to null.
        loadCustomDeviceProperties();

        softphoneProperties = new Properties();
        try {
            // Load the softphone properties
            InputStream rawResource = getResources().openRawResource(
                    R.raw.phone);
            try {
                softphoneProperties.load(rawResource);
            } finally {
                rawResource.close();
            }
        } catch (IOException e) {
            // Properties stay empty if the resource can't be read
        }

    }


    public static Context getAndriodSoftphoneContext() {
        return androidSoftphone;
    }

    public static boolean usingRtpCallback() {
        return useRtpCallback;
    }

    public static void enableRtpCallback(boolean enable) {
        useRtpCallback = enable;
    }

    // Boolean.valueOf accepts only "true", ignoring case, so a stored "yes" or "1" reads as false;
    // a missing key also gives false.
    public static boolean getBooleanProperty(String property) {
        return Boolean.valueOf(getProperties().getProperty(property, "false"));
    }

    public static boolean getBooleanProperty(String property,boolean defaultValue) {
        return Boolean.valueOf(getProperties().getProperty(property, String.valueOf(defaultValue)));
    }

    // If the stored text is not a number, such as "abc", the exception fires before the
    // assignment, so the caller's defaultValue is returned unchanged. A missing key returns the
    // default through the string round-trip.
    public static int getIntegerProperty(String property, int defaultValue) {
        try {
            defaultValue = Integer.valueOf(getProperties().getProperty(property, String.valueOf(defaultValue)));
        } catch (NumberFormatException numberFormatException) {
            AppLog.e(TAG,"Error converting value for property: "+property+" to an Integer");
        }
        return defaultValue;
    }

    public static String getStringProperty(String property, String defaultValue) {
        return getProperties().getProperty(property, defaultValue);
    }

    public static Properties getProperties() {
        return softphoneProperties;
    }

    // Maps one line to the other; any id other than LINE_0 returns LINE_0. For example, 1 gives 0,
    // 0 gives 1, and 5 gives 0.
    public static int otherLine(int lineID) {
        if (lineID == LINE_0) {
            return LINE_1;
        }
        return LINE_0;
    }

    // Serialises the whole DeviceProperties object to JSON under the single key "device" and
    // writes the file again. This also recreates the in-memory set if clearCustomDeviceProperties
    // had nulled it.
    public static void saveCustomDeviceProperties(DeviceProperties dp, Context context) {
        Gson gs = new Gson();
        String dpString = gs.toJson(dp);

        try {
            if (mCustomDeviceProperties == null){
                mCustomDeviceProperties = new Properties();
            }
            // MODE_PRIVATE overwrites any earlier file. Errors are only logged, so the in-memory
            // value may be updated even when the write fails.
            FileOutputStream fos = context.openFileOutput("customDevice.properties", Context.MODE_PRIVATE);

            try {
                mCustomDeviceProperties.setProperty("device", dpString);
                mCustomDeviceProperties.store(fos, "");
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            AppLog.e(TAG, "File not found exception while saving customDeviceProperties");
        } catch (IOException e) {
            AppLog.e(TAG, "IO exception while saving customDeviceProperties");
        }
    }

    // Removes both the file and the in-memory copy, so haveCustomDeviceProperties returns false
    // until the next save.
    public static void clearCustomDeviceProperties(Context context) {
        context.deleteFile("customDevice.properties");
        mCustomDeviceProperties = null;
    }

    // Instance method, because openFileInput needs this Context; it is called only from onCreate,
    // after the field has been created.
    private void loadCustomDeviceProperties() {
        try {
            FileInputStream ios = openFileInput("customDevice.properties");
            try {
                mCustomDeviceProperties.load(ios);
            } finally {
                ios.close();
            }
        } catch (FileNotFoundException e) {
            AppLog.d(TAG, "No custom properties found");
            mCustomDeviceProperties = null;
        } catch (IOException e) {
            AppLog.d(TAG, "Unable to read custom properties");
            mCustomDeviceProperties = null;
        }
    }

    // Returns null when no custom set exists. If the set lacks "device", Gson parses an empty
    // string and also yields null.
    public static DeviceProperties getCustomDeviceProperties() {
        DeviceProperties dp = null;

        if (mCustomDeviceProperties != null) {
            Gson gs = new Gson();
            String property = mCustomDeviceProperties.getProperty("device", "");
            dp = gs.fromJson(property, DeviceProperties.class);
        }
        return dp;
    }

    public static boolean haveCustomDeviceProperties() {
        return mCustomDeviceProperties != null;
    }

    //Lifecycle methods for catching app background/foreground

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    // For an activity declared as a nested class, the outer class name is recorded. For example,
    // Outer$Inner is stored as "Outer", so callers compare against top-level names.
    @Override
    public void onActivityResumed(Activity activity) {
        /**
         * Set the current visible activity in AndroidSoftphone. This is to set properties
         * that depend on activity lifecycle
         */
        Class<?> enclosingClass = activity.getClass().getEnclosingClass();

        // getEnclosingClass is null for a top-level class, so the activity's own name is used
        // then.
        if (enclosingClass != null) {
            mVisibleActivity = enclosingClass.getName();
        } else {
            mVisibleActivity = activity.getClass().getName();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        /**
         * Clear the visible activity from AndroidSoftphone as it no longer visible
         */
        mVisibleActivity = "";
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public static String getVisibleActivity() {
        return mVisibleActivity;
    }

    // True from onActivityResumed until the next onActivityPaused, which resets the name to an
    // empty string.
    public static boolean haveVisibleActivity() {return (mVisibleActivity.length() > 0);}

    // Requests transient focus on the music stream. The listener only logs changes, so focus loss
    // does not pause anything here.
    public void requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(
                focusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

    }

    public void abandonAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(focusChangeListener);
    }

    /**
     * Check if we should be viribrating the phone
     */
    public void checkVibratePhone() {
        // Silent mode skips vibration. Vibrate and normal modes both go on to vibratePhone, which
        // still applies the user's preference.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
            break;
        case AudioManager.RINGER_MODE_VIBRATE:
        case AudioManager.RINGER_MODE_NORMAL:
            if (vibratePhone()){
            }
            break;
        }
    }

    /**
     * Vibrate the phone in response to an incoming call
     *
     * @return are we vibrating
     */
    public boolean vibratePhone() {
        // Get vibration setting from preferences
        boolean vibrationAllowed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("vibration.enable", true);

        // Do we want to vibrate ?
        if (vibrationAllowed) {
            // The "vibration.enable" preference defaults to true, so vibration happens unless the
            // user has turned it off.
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The pattern is a 0 ms delay, 1000 ms on and 2000 ms off. Passing repeat index 0
            // loops it from the start until cancelled.
            long[] pattern = {0, 1000, 2000};
            v.vibrate(pattern, 0);

            // Caps the looping vibration at 30 seconds. This thread cancels vibration even if it
            // was stopped and restarted during that time, since stopVibratePhone cancels all
            // vibration from this app.
            new Thread(new Runnable() {
                public void run() {
                    // sleep for 30 sec
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        // Ignore
                        e.printStackTrace();
                    }

                    stopVibratePhone();
                }
            }).start();

            return true;
        }

        return false;
    }

    /**
     * Stop phone from vibrating
     */
    public void stopVibratePhone() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.cancel();
    }

    /**
     * Reset audio_mode to MODE_NORMAL when no lines are in use
     * 
     */
    public void checkAudioMode() {
        // Resets the mode when no manager exists or no line is busy. While any line is in use, the
        // current call audio mode is left as it is.
        if (IVService.getInstavoipMgr() == null || IVService.getInstavoipMgr().linesInUseCount() == 0) {
            // Get the Audio service
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    // Constants to identify the 2 lines of instavoipMgr we are using.
    public static final int LINE_0 = 0;
    // Used by otherLine, which treats any id other than LINE_0 as LINE_1's partner, LINE_0.
    public static final int LINE_1 = 1;
}
