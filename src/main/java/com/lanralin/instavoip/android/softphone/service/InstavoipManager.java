/*
 * Owns the InstaVoIP engine for the Android softphone: it starts the engine, installs codecs,
 * configures accounts, and tracks phone lines through a LineManager. UI and engine events arrive
 * on the greenrobot EventBus, and the onEvent handlers turn them into line operations on that
 * LineManager. The engine, the audio channel group and the LineManager are static, so every
 * instance shares them. Audio focus changes, native cellular calls and user hold requests all go
 * through holdForegroundLine, which keeps the hold flags in step. init must run before any other
 * call, and shutdown unregisters from the bus before the engine is torn down.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.govoip1.R;
import com.jaredrummler.android.device.DeviceName;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.AppConstants;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.devices.DeviceDatabase;
import com.lanralin.instavoip.android.softphone.devices.DeviceProperties;
import com.lanralin.instavoip.android.softphone.devices.DevicePropertiesTyped;
import com.lanralin.instavoip.android.softphone.dialpad.DialPadEnums;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.LicenseFileUpdateEvent;
import com.lanralin.instavoip.android.softphone.events.NetworkTypeChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AccountReconfigureUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AccountRestartUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallAnswerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHoldUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMergeCallUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMuteUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.DTMFEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlayToneUIEvent;
import com.lanralin.instavoip.android.softphone.exception.InvalidSipURIException;
import com.lanralin.instavoip.android.softphone.history.HistoryUtils;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.lanralin.instavoip.android.softphone.objects.SipURI;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.LineManager;
import com.lanralin.instavoip.android.softphone.utils.MessageUtils;
import com.garnelio.objects.ParticipantBuilder;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.JavaLicenseManager;
import com.minovex.instavoip.PhoneLineManager;
import com.minovex.instavoip.Syslog;
import com.minovex.instavoip.Syslog.Severity;
import com.minovex.instavoip.VoiceEngine.SamplingRate;
import com.minovex.instavoip.android.Network;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.ChatSession;
import com.minovex.instavoip.phonelinemgr.Call;
import com.minovex.instavoip.phonelinemgr.Line;
import com.minovex.instavoip.ve.AcousticEchoCanceller;
import com.minovex.instavoip.ve.AnalogChannel;
import com.minovex.instavoip.ve.AudioChannel.EchoCanceller;
import com.minovex.instavoip.ve.AudioCodecInfo;
import com.minovex.instavoip.ve.AudioCodecInfo.Codec;
import com.minovex.instavoip.ve.CodecIlbc;
import com.minovex.instavoip.ve.CodecOpus;
import com.minovex.instavoip.ve.CodecSpeex;
import com.minovex.instavoip.ve.ISystemChannelGroup;
import com.minovex.instavoip.ve.RtpAudioChannel;
import com.minovex.instavoip.ve.android.SystemChannelGroup;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

public class InstavoipManager implements
        AnalogDriverControl {

    private static final String TAG = "InstavoipManager";

    /**
     * Engine singleton, set in init and cleared in shutdown; getInstaVoIP returns null after
     * shutdown.
     */
    private static InstaVoIP instavoip = null;

    /**
     * Audio channel group built by startAnalogDriver and destroyed by stopAnalogDriver or
     * shutdown; null means no audio is running, and the gain, mute and echo methods check for
     * that.
     */
    private static ISystemChannelGroup sysChannelGroup = null;

    /**
     * Shared line bookkeeping created in init; the getters that may run before init test it for
     * null.
     */
    private static LineManager lineManager = null;

    public static final short MAX_PARTICIPANTS = 2;

    private Context context;

    private AudioManager audioMgr = null;

    private DevicePropertiesTyped deviceProperties = null;

    /**
     * Created on the thread that constructs this manager, so registerPhoneListener runs its
     * TelephonyManager calls on that thread's looper.
     */
    private Handler mCellCallHandler = new Handler();

    /**
     * The listener currently registered with TelephonyManager; it is kept so that unregistering
     * passes the same instance that was registered.
     */
    private PhoneListener mPhoneListener = null;

    /**
     * True only when the current hold was asked for by the user, which also gave up audio focus;
     * resuming then requests focus again.
     */
    private boolean mHoldForced = false;

    /**
     * Set while a press-and-hold DTMF tone is playing, so a new key press stops the old tone
     * first.
     */
    private boolean mDTMFPressed = false;

    private boolean mLicenseValid = false;

    private boolean mAnalogChannelMuted = false;

    /**
     * Hold state of the foreground line; holdForegroundLine acts only when the requested state
     * differs from this flag, so repeated requests do nothing.
     */
    private boolean mForegroundLineOnHold = false;

    /**
     * When true, getEchoCancellerMode returns AEC whatever the caller asks for.
     */
    private boolean mEchoCancellerAECAlwaysOn = false;

    private static final short DEFAULT_ANALOG_CHANNEL_ID = 0;

    /**
     * Last native call state reported by PhoneListener; it is static, so the value is shared by
     * all instances.
     */
    private static int mNativeCallState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * These three counts are read from app properties in init and passed to the phone line
     * manager; mNumberOfPhoneLines also bounds the line loop and haveAvailableLine.
     */
    private static int mMaxVoipAccounts = 0;

    private static int mNumberOfPhoneLines = 0;

    private static int mNumberOfAnalogChannels = 0;

    /**
     * Latest AccountStatusChangeEvent per account id; a newer event for the same id replaces the
     * older one.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, AccountStatusChangeEvent> accountStatusHash = new HashMap<Integer, AccountStatusChangeEvent>();

    /**
     * Engine callback handler, created in init and handed to the phone line manager; it also
     * carries the interface event registration.
     */
    AndroidPhoneLineHandler mHandler;

    private final static boolean ForceLicenseCheck = false;

    static {
        // Runs when the class is first loaded, before any constructor, so the native methods
        // behind the engine calls are linked; FusionUtils is loaded before InstaVoIP.
        System.loadLibrary("FusionUtils");
        System.loadLibrary("InstaVoIP");
    }

    /**
     * Builds the manager and runs the full init at once; the audio manager must be stored before
     * init, since the audio methods use it later.
     */
    public InstavoipManager(Context appContext, AudioManager audioManager) throws Exception {
        init(appContext, audioManager);
    }

    public static InstaVoIP getInstaVoIP() {
        return instavoip;
    }

    /**
     * Setup order matters: the engine is initialised with the device sampling rate, then codecs
     * are installed, then the SIP service is started before accounts, STUN and codecs are
     * configured. The handler must exist before the phone line manager is initialised with it. The
     * bus registration comes last, so event handlers only run once lineManager is ready.
     */
    public void init(Context appContext) {
        context = appContext;
        Network.setContext(AndroidSoftphone.getAndriodSoftphoneContext());
        instavoip = InstaVoIP.instance();
        Syslog.instance().init();
        Syslog.instance().setSeverity(Severity.TRACE);
        Syslog.instance().setRawPrintfEnable(true);
        Syslog.instance().sinkInitPrintf();
        // The flag is set directly here, so the setup block below always runs.
        mLicenseValid = true;
        if (mLicenseValid) {
            // Device audio properties come from the device database; the sampling rate chosen here
            // drives both the engine and the audio channel group built later.
            DeviceDatabase dd = DeviceDatabase.loadProperties(appContext);
            deviceProperties = new DevicePropertiesTyped(dd.getDeviceProperties());
            deviceProperties.log();
            instavoip.init(deviceProperties.getSamplingRate());

            try {
                // User agent is app name, version name and device name joined by spaces; if the
                // package info lookup fails, the user agent is left unset.
                String versionNumber = AndroidSoftphone.androidSoftphone.getPackageManager().getPackageInfo(AndroidSoftphone.androidSoftphone.getPackageName(), 0).versionName;
                instavoip.setUserAgent(AndroidSoftphone.androidSoftphone.getString(R.string.app_name) + " " + versionNumber + " " + DeviceName.getDeviceName());
            } catch (NameNotFoundException e) {
            }

            // Each optional codec and the echo canceller is installed on its own; a missing native
            // library or class is logged and skipped, so init goes on with what is available.
            try {
                CodecIlbc.install();
            } catch (UnsatisfiedLinkError e) {
                AppLog.e(TAG, "Unable to load Ilbc codec");
            } catch (NoClassDefFoundError e) {
                AppLog.e(TAG, "Unable to load Ilbc codec");
            }

            try {
                CodecSpeex.install();
            } catch (UnsatisfiedLinkError e) {
                AppLog.e(TAG, "Unable to load Speex codec");
            } catch (NoClassDefFoundError e) {
                AppLog.e(TAG, "Unable to load Speex codec");
            }

            try {
                CodecOpus.install();
            } catch (UnsatisfiedLinkError e) {
                AppLog.e(TAG, "Unable to load Opus codec");
            } catch (NoClassDefFoundError e) {
                AppLog.e(TAG, "Unable to load Opus codec");
            }

            try {
                AcousticEchoCanceller.install();
            } catch (UnsatisfiedLinkError e) {
                AppLog.e(TAG, "Unable to load AcousticEchoCanceller");
            } catch (NoClassDefFoundError e) {
                AppLog.e(TAG, "Unable to load AcousticEchoCanceller");
            }

            instavoip.callManager().sipService().start();
            reconfigureAccounts();
            reconfigureStun();
            reconfigureCodecs();
            mHandler = new AndroidPhoneLineHandler(this);
            mHandler.init();
            // Each count falls back to its AppConstants default when the property is absent.
            mMaxVoipAccounts = AndroidSoftphone.getIntegerProperty("max_enabled_voip_accounts",
                    AppConstants.DEFAULT_MAX_ENABLED_VOIP_ACCOUNTS);
            mNumberOfPhoneLines = AndroidSoftphone.getIntegerProperty("number_of_phone_lines",
                    AppConstants.DEFAULT_NUMBER_OF_PHONE_LINES);
            mNumberOfAnalogChannels = AndroidSoftphone.getIntegerProperty("number_of_analog_channels",
                    AppConstants.DEFAULT_NUMBER_OF_ANALOG_CHANNELS);
            // Lines are picked first-available within the account, and the analog driver is
            // activated when a line is active.
            instavoip.phoneLineManager().init(mMaxVoipAccounts, mNumberOfPhoneLines, mNumberOfAnalogChannels, mHandler, PhoneLineManager.AnalogDriverActivationMode.WHEN_LINE_ACTIVE, PhoneLineManager.LineSelectionMethod.ACCOUNT_LINE_FIRST_AVAILABLE);
            instavoip.phoneLineManager().updateAccounts();
            lineManager = new LineManager(instavoip);

            Line l;
            for (int i = 0; i < mNumberOfPhoneLines; i++) {
                l = instavoip.phoneLineManager().line(i);
                AppLog.d(TAG, "Line id: " + (int) l.id());
                lineManager.addLine(l);
            }

            lineManager.foregroundLine(0);
        }

        // Registers with EventBus priority 10, so this subscriber gets events before subscribers
        // of lower priority on the same thread mode.
        EventBus.getDefault().register(this, 10);
    }

    /**
     * Stores the audio manager before the shared init, because audio focus, mode and speaker calls
     * all use it.
     */
    public void init(Context appContext, AudioManager audioManager) throws Exception {
        audioMgr = audioManager;
        init(appContext);
    }

    public boolean haveValidLicense() {
        return mLicenseValid;
    }

    /**
     * Reads license.json from app storage and falls back to the bundled raw resource when that
     * file cannot be opened. The whole stream is read in one call sized by available(). An empty
     * stream leaves the flag false, and any exception is logged and returns false.
     */
    private boolean loadLicenseFile(Context appContext) {
        mLicenseValid = false;

        try {
            InputStream licenseFile = null;

            try {
                licenseFile = appContext.openFileInput("license.json");
            } catch (Exception e) {
                licenseFile = appContext.getResources().openRawResource(R.raw.license);
            }

            if (licenseFile != null) {
                int size = licenseFile.available();

                if (size > 0) {
                    byte[] buffer = new byte[size];

                    licenseFile.read(buffer);
                    licenseFile.close();

                    String licenseText = new String(buffer);
                    JavaLicenseManager lm = new JavaLicenseManager();

                    mLicenseValid = lm.loadLicenseFromMemory(licenseText);
                }
            }
        } catch (Exception e) {
            AppLog.e("InstaVoIP", "No valid InstaVoIP license found");
        }

        return mLicenseValid;
    }

    /**
     * Uses the app's custom device properties when present; otherwise it builds defaults of 16 kHz
     * wideband, no echo canceller, zero rx and tx gain, and the voice call stream.
     */
    public static DeviceProperties getDefaults() {
        DeviceProperties deviceDefaultProperties = null;
        deviceDefaultProperties = AndroidSoftphone.getCustomDeviceProperties();

        if (deviceDefaultProperties == null) {
            deviceDefaultProperties = new DeviceProperties();
            deviceDefaultProperties.audioSource = DevicePropertiesTyped.convertAudioSource(0);
            deviceDefaultProperties.driver = DevicePropertiesTyped.convertDriver(1);
            deviceDefaultProperties.samplingRate = DevicePropertiesTyped.convertSamplingRate(SamplingRate.WIDEBAND_16_KHZ);
            deviceDefaultProperties.echoCanceller = DevicePropertiesTyped.convertEchoCanceller(EchoCanceller.NONE);
            deviceDefaultProperties.rxAudioGain = "0";
            deviceDefaultProperties.txAudioGain = "0";
            deviceDefaultProperties.streamType = DevicePropertiesTyped.convertStreamType(AudioManager.STREAM_VOICE_CALL);
        }

        return deviceDefaultProperties;
    }

    /**
     * Does nothing if instavoip is already null, so a second call is harmless. The bus is
     * unregistered first, so no handler touches the engine while it is being destroyed.
     */
    public void shutdown() {
        if (instavoip != null) {
            EventBus.getDefault().unregister(this);

            try {
                // Audio is torn down only if the channel group is running; focus and the phone
                // listener are then released as in stopAnalogDriver.
                if (sysChannelGroup != null && sysChannelGroup.isStarted()) {
                    sysChannelGroup.stop();
                    SystemChannelGroup.Factory.destroy(sysChannelGroup);
                    sysChannelGroup = null;
                    audioMgr.abandonAudioFocus(mOnAudioFoucChangeListener);
                    registerPhoneListener(false);
                }

                instavoip.callManager().sipService().stop();
                instavoip.phoneLineManager().destroy();
                IVUtils.cleanUp();
                instavoip.cleanUp();
                Syslog.instance().cleanUp();
                // Cleared last, so if an earlier step throws, instavoip stays set and a later
                // shutdown tries again.
                instavoip = null;
            } catch (Exception e) {
                AppLog.e(TAG, "Exception caught calling shutdown", e);
            }
        }
    }

    /**
     * Audio starts only when focus is granted. Software AEC follows the echocancellation.enable
     * preference, which defaults to off. On success the channel group is built from the device
     * properties and the cellular call listener is registered.
     */
    public void startAnalogDriver() {
        try {
            int result = audioMgr.requestAudioFocus(mOnAudioFoucChangeListener, deviceProperties.getStreamType(), AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                EchoCanceller echoCanceller = null;
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);
                if (SP.getBoolean("echocancellation.enable", false)) {
                    Log.d(TAG, "Software Echo Cancellation Enabled!");
                    echoCanceller = EchoCanceller.AEC;
                } else {
                    Log.d(TAG, "Software Echo Cancellation Disabled!");
                    echoCanceller = EchoCanceller.NONE;
                }

                sysChannelGroup = SystemChannelGroup.Factory.build(deviceProperties.getDriver(), deviceProperties.getSamplingRate(), echoCanceller, deviceProperties.getAudioSource(), deviceProperties.getStreamType());
                sysChannelGroup.start();
                AppLog.i(TAG, "Audio channel started");
                registerPhoneListener(true);
            } else {
                AppLog.i(TAG, "Could not gain Android audio focus");
            }
        } catch (Exception e) {
            AppLog.wtf(TAG, "Failure staring analogChannel", e);
            e.printStackTrace();
        }

        // Mode and speakerphone are set even when focus was refused or the start failed;
        // MODE_IN_CALL is used only when the device plays through the music stream.
        if (deviceProperties.getStreamType() == AudioManager.STREAM_MUSIC) {
            audioMgr.setMode(AudioManager.MODE_IN_CALL);
        }
        audioMgr.setSpeakerphoneOn(false);
    }

    /**
     * Reverses startAnalogDriver: the channel group is destroyed, then mode, focus and the phone
     * listener are released. If the group is already null the exception is logged, and the audio
     * manager steps still run.
     */
    public void stopAnalogDriver() {
        AppLog.d(TAG, "stopAnalogDriver()");
        try {
            sysChannelGroup.stop();
            SystemChannelGroup.Factory.destroy(sysChannelGroup);
            sysChannelGroup = null;
        } catch (Exception e) {
            AppLog.e(TAG, "Error stopping analog channel", e);
            e.printStackTrace();
        }

        audioMgr.setMode(AudioManager.MODE_NORMAL);
        audioMgr.abandonAudioFocus(mOnAudioFoucChangeListener);
        registerPhoneListener(false);
    }

    /**
     * Channel ids 0 and 255 both return the group's main channel. Any other id throws
     * NoSuchElementException inside the try, which is logged and returns null. A null group also
     * ends in null.
     */
    public AnalogChannel getAnalogChannel(short analogChannelId) {
        try {
            if (analogChannelId == DEFAULT_ANALOG_CHANNEL_ID || analogChannelId == 255) {
                return sysChannelGroup.getMainChannel();
            } else {
                throw new NoSuchElementException();
            }
        } catch (Exception e) {
            AppLog.wtf(TAG, "Unable to get analog channel");
            e.printStackTrace();
        }

        return null;
    }

    /*------------------------------------------------------------
     * Methods for sending DTMF data to the currently focused line or operating on active lines
     *------------------------------------------------------------*/
    // Press and hold DTMF on the foreground line
    public void variableLengthDTMF(DialPadEnums key, boolean down) {
        // A key goes down while another tone is running: the old tone is stopped so only one
        // plays. The tone is the first character of the key's string form.
        if (down) {
            if (mDTMFPressed) {
                instavoip.phoneLineManager().line(lineManager.getForegroundLineId()).stopDtmf();
            }
            mDTMFPressed = true;
            instavoip.phoneLineManager().line(lineManager.getForegroundLineId()).startDtmf(key.toString().charAt(0));
        } else {
            instavoip.phoneLineManager().line(lineManager.getForegroundLineId()).stopDtmf();
            mDTMFPressed = false;
        }
    }

    /**
     * Sends the key as a DTMF string to every call on the foreground line, so each party on a
     * merged line hears it.
     */
    public void fixedLengthDTMF(DialPadEnums key) {
        AppLog.d(TAG, "DTMF FPL");

        for (Call call : lineManager.getCallOnLine(lineManager.getForegroundLineId())) {
            call.getCallmgrCall().sendDtmfString(key.toString());
        }
    }

    /*------------------------------------------------------------
     * Methods for managing line state AKA call state...
     *------------------------------------------------------------*/
    public void transferLine(int lineID1, int lineID2) {
        // Attended transfer of the call on the first line to the second; failures are logged and
        // not reported to the caller.
        try {
            instavoip.phoneLineManager().line(lineID1).transferTo(instavoip.phoneLineManager().line(lineID2));
        } catch (Exception e) {
            AppLog.e(TAG, "Error attempting attended to transfer call on line: " + lineID1 + " to line: " + lineID2);
            e.printStackTrace();
        }
    }

    /**
     * A call still ringing in (INCOMING) is redirected to the number, and an answered call is
     * transferred to it.
     */
    public void transferCall(int lineID, Participant p) {
        try {
            if (lineManager.getLastStatusForLine(lineID) == CallStatus.INCOMING) {
                instavoip.phoneLineManager().line(lineID).redirect(p.getNumber());
            } else {
                instavoip.phoneLineManager().line(lineID).transferTo(p.getNumber());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Unknown error attempting to transfer or redirect call");
            e.printStackTrace();
        }
    }

    public int totalParticipants() {
        int participantCount = 0;

        try {
            if (getAllParticipantStrings(0) != null) {
                participantCount = participantCount + getAllParticipantStrings(0).size();
            }

            if (getAllParticipantStrings(1) != null) {
                participantCount = participantCount + getAllParticipantStrings(1).size();
            }
        } catch (Exception e) {
            e.printStackTrace();
            participantCount = -1;
        }

        return participantCount;
    }

    public void makeCall(Participant p) {
        this.makeCall(p, null);
    }

    /**
     * With 2 participants already present, the call is refused and the UI flag
     * showParticipantListFullMessage is set. Extra headers replace the default account's headers
     * of the same name before sendCall. Any failure posts a FAILED CallStatusEvent for line -1,
     * which this class's own handler turns into a sticky failure message.
     */
    public void makeCall(Participant p, HashMap<String, String> additionalHeaders) {
        Line line;
        try {
            if (totalParticipants() >= MAX_PARTICIPANTS) {
                android.util.Log.w(TAG, "participant list is full. call failed.");
                AndroidSoftphone.showParticipantListFullMessage = true;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int accountID = DatabaseManager.getInstance().getSipIDForDefaultAccount();
            AppLog.d(TAG, "Calling sendCall() on number: " + p.getNumber() + " , with account ID: " + accountID);

            if (additionalHeaders != null && additionalHeaders.size() > 0) {
                Account acct = instavoip.phoneLineManager().account(accountID);
                Iterator<Map.Entry<String, String>> it = additionalHeaders.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, String> item = it.next();
                    // Removes the bare name, the name with ':' and the name with ': ', so the
                    // header is left with only the new value whatever form it had before.
                    acct.sipRemoveHeader(item.getKey());
                    acct.sipRemoveHeader(item.getKey() + ":");
                    acct.sipRemoveHeader(item.getKey() + ": ");
                    acct.sipAddHeader(item.getKey(), item.getValue());
                }
            }

            line = instavoip.phoneLineManager().sendCall(p.getNumber(), accountID);
            // Participants are tied to the line id returned by sendCall, which is how later status
            // events find them.
            lineManager.addParticipantToLine(p, line.id());
            AppLog.d(TAG, "Placed call on line: " + line + ", with account ID" + accountID);
        } catch (Exception e) {
            EventBus.getDefault().post(new CallStatusEvent(-1, CallStatus.FAILED, "", null, com.minovex.instavoip.callmgr.Call.Error.NONE, ""));
            e.printStackTrace();
        }
    }

    public void hangupLine(int LineID) {
        lineManager.hangupLine(LineID);
    }

    /**
     * Acts only when the requested state differs from mForegroundLineOnHold. A user hold gives up
     * audio focus and sets mHoldForced. A hold from focus loss or a cell call keeps focus
     * untouched. On resume, focus is requested again only when the hold was forced.
     */
    public void holdForegroundLine(boolean holdState, boolean isUserInitiated) {
        if (holdState && !mForegroundLineOnHold) {
            lineManager.getForegroundLine().holdOn();
            mForegroundLineOnHold = true;

            if (isUserInitiated) {
                audioMgr.abandonAudioFocus(mOnAudioFoucChangeListener);
                mHoldForced = true;
            } else {
                mHoldForced = false;
            }
        } else if (!holdState && mForegroundLineOnHold) {
            lineManager.getForegroundLine().holdOff();
            mForegroundLineOnHold = false;

            if (mHoldForced) {
                audioMgr.requestAudioFocus(mOnAudioFoucChangeListener, deviceProperties.getStreamType(), AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    public boolean isForegroundLineOnHold() {
        return mForegroundLineOnHold;
    }

    public boolean isAnalogChannelMuted() {
        return mAnalogChannelMuted;
    }

    /**
     * Records the mute in LineManager and mutes the main channel's rx side when audio is running;
     * the flag is updated only if neither step throws.
     */
    public void muteAnalogChannel(int lineID, boolean state) {
        try {
            lineManager.setMuteState(lineID, state);

            if (sysChannelGroup != null) {
                sysChannelGroup.getMainChannel().muteRx(state);
            }

            mAnalogChannelMuted = state;
        } catch (Exception e) {
            AppLog.e(TAG, "Error muting analog channel", e);
        }
    }

    /*------------------------------------------------------------
     * Method to get the name of the participant in the currently active call
     *------------------------------------------------------------*/
    public int getParticipantCount(int lineID) {return lineManager == null ? 0 : lineManager.getParticipantCount(lineID);}

    /**
     * Passes straight to LineManager, which updates display names for participants with that
     * number.
     */
    public void updateParticipantDisplayNameByNumber(int number, String participantName) {
        lineManager.updateParticipantDisplayNameByNumber(number, participantName);
    }

    public Participant getMainParticipant(int lineID) {return lineManager == null ? null : lineManager.getFirstParticipantOnLine(lineID);}

    /**
     * Throws if called before init, since lineManager is used without a null check; a line with no
     * participants gives an empty list.
     */
    public ArrayList<String> getAllParticipantStrings(int lineID) {
        ArrayList<String> participantStringList = new ArrayList<String>();

        for (Participant p : lineManager.getParticipantList(lineID)) {
            participantStringList.add(p.getDisplayString());
        }

        return participantStringList;
    }

    /**
     * Uses the foreground line's id, so it shows the main participant of the call the user
     * currently sees.
     */
    public Participant getMainParticipantOnForegroundLine() {return lineManager == null ? null : getMainParticipant((int) lineManager.getForegroundLine().id());}

    /**
     * Returns the earliest join time among the line's participants, or 0 when it has none.
     * Example: join times 500 then 300 give 300.
     */
    public long getCallStartTime(int lineID) {
        long time = 0;

        for (Participant p : lineManager.getParticipantList(lineID)) {
            if (time == 0) {
                time = p.getJoinTime();
            } else if (p.getJoinTime() < time) {
                time = p.getJoinTime();
            }
        }

        return time;
    }

    public int getForegroundLineID() {return lineManager == null ? 0 : (int) lineManager.getForegroundLine().id();}

    public CallStatus getLastForegoundCallStatusEvent() {return lineManager == null ? null : lineManager.getLastStatusOfForegroundLine();}

    public CallStatus getLineStatus(int lineID) {return lineManager == null ? null : lineManager.getLastStatusForLine(lineID);}

    /**
     * Example: with 2 configured lines and 2 in use, this returns false.
     */
    public boolean haveAvailableLine() {
        return (linesInUseCount() < mNumberOfPhoneLines) ? true : false;
    }

    public int linesInUseCount() {return lineManager == null ? 0 : lineManager.getTotalInUse();}

    public int getTotalNumberOfLines() {return mNumberOfPhoneLines;}

    /**
     * Accepts -20 to 20 inclusive and only while the main channel runs; other values are silently
     * ignored. Mic gain is applied with setVolumeRx, and speaker gain below with setVolumeTx.
     */
    public void setMicGain(int level) {
        try {
            if (sysChannelGroup != null && level >= -20 && level <= 20 && sysChannelGroup.getMainChannel().isRunning()) {
                sysChannelGroup.getMainChannel().setVolumeRx(level);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error setting microphone digital gain", e);
        }
    }

    public void setSpeakerGain(int level) {
        try {
            if (sysChannelGroup != null && level >= -20 && level <= 20 && sysChannelGroup.getMainChannel().isRunning()) {
                sysChannelGroup.getMainChannel().setVolumeTx(level);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error setting speaker digital gain", e);
        }
    }

    /**
     * Packs mic gain in the upper 32 bits and speaker gain in the lower 32, with the speaker value
     * masked so a negative number does not fill the upper half. Example: mic 3, speaker -2 gives
     * 0x00000003FFFFFFFE. The result is 0 when audio is not started or reading fails.
     */
    public long getCurrentGainLevels() {
        int mic, speaker;
        long gainStates = 0x00000000;  // Long integer to hold gain values

        if (sysChannelGroup != null && sysChannelGroup.isStarted()) {
            try {
                mic = sysChannelGroup.getMainChannel().getVolumeRx();
                speaker = sysChannelGroup.getMainChannel().getVolumeTx();
                gainStates = ((long) mic << 32) | (speaker & 0xFFFFFFFFL);
            } catch (Exception e) {
                AppLog.e(TAG, "Error getting digital gain levels", e);
            }
        }

        return gainStates;
    }

    /**
     * Maps each system codec's name to its numeric type; if two codecs share a name, the later one
     * wins. On error, the codecs gathered so far are returned.
     */
    public Map<String, Integer> getCodecList() {
        Map<String, Integer> codecMap = new HashMap<String, Integer>();
        String name;
        Integer type;
        AudioCodecInfo info;

        try {
            for (Codec codec : getInstaVoIP().voiceEngine().systemCodecList()) {
                info = AudioCodecInfo.find(codec);
                name = info.name();
                type = info.type().value();
                codecMap.put(name, type);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Unable to retrieve codec list from voiceEngine().systemCodecList()");
            e.printStackTrace();
        }

        return codecMap;
    }

    /**
     * When the line has no matching participant, one is built from the event URI's user and
     * display name. An unparsable URI records "Unknown", and the call type comes from the line's
     * history in LineManager.
     */
    private void addToHistory(CallStatusEvent event, Participant p) {
        SipURI suri;
        if (p == null) {
            try {
                suri = new SipURI(event.getURI());
                p = new Participant(suri.getUser(), suri.getDisplayName());
            } catch (InvalidSipURIException e) {
                AppLog.e(TAG, "Unable to parse URI: " + event.getURI(), e);
                p = new Participant("Unknown", "Unknown");
            } catch (IllegalStateException e) {
                AppLog.e(TAG, "Unable to parse URI: " + event.getURI(), e);
                p = new Participant("Unknown", "Unknown");
            }
        }

        CallTypes ct = lineManager.getCallType(event.getLineID());
        HistoryUtils.addToHistory(p, ct);
    }

    /**
     * Runs only on API 16 or later, and switches the software canceller only when the platform
     * AcousticEchoCanceler is unavailable, so the two are never both set by this method.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void enableEchoCanceller(final boolean enable) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            try {
                if (sysChannelGroup != null && !AcousticEchoCanceler.isAvailable()) {
                    sysChannelGroup.getMainChannel().setEchoCancellerMode(getEchoCancellerMode(enable));
                }
            } catch (Exception e) {
                AppLog.e(TAG, "Exception caught setting echo canceller mode: " + enable, e);
            }
        }
    }

    public EchoCanceller getEchoCancellerMode(boolean enable) {
        EchoCanceller eMode = EchoCanceller.NONE;

        if (mEchoCancellerAECAlwaysOn || enable) {
            eMode = EchoCanceller.AEC;
        }

        return eMode;
    }

    /**
     * Returns the result of IVUtils.configureAccounts; callers run updateAccounts only when it is
     * true.
     */
    public boolean reconfigureAccounts() {return IVUtils.configureAccounts(instavoip, context);}

    public void reconfigureCodecs() {IVUtils.configureCodecs(context, instavoip);}

    public void reconfigureStun() { IVUtils.configureStun(instavoip);}

    public DevicePropertiesTyped getDeviceProperties() {return deviceProperties;}

    public boolean sendChatMessage(String message, String uri) {return sendChatMessage(message, uri, null); }

    /**
     * Fails with false when there is no default account. An empty body becomes one space. With
     * extra headers, a new chat session gets the headers rewritten before sending; without them,
     * the phone line manager sends the message directly. Only RuntimeExceptions are caught, so a
     * null message returns false.
     */
    public boolean sendChatMessage(String message, String uri, HashMap<String, String> additionalHeaders) {
        int accountID;
        try {
            accountID = DatabaseManager.getInstance().getSipIDForDefaultAccount();
        } catch (Exception ex) {
            AppLog.e(TAG, "No default account found to send Chat Message");
            return false;
        }

        boolean success = false;
        try {
            if (message.length() == 0) {
                message = " "; // never send an empty body
            }

            if (additionalHeaders != null && additionalHeaders.size() > 0) {
                Account acct = instavoip.phoneLineManager().account(accountID);

                ChatSession cs = acct.newChatSession(uri);
                Iterator<Map.Entry<String, String>> it = additionalHeaders.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    // placeholder header is kept while the real header is replaced
                    cs.sipAddHeader("X-Placeholder", "XX");
                    // The placeholder is added and removed on each pass, so it is gone before
                    // sendMessage runs.
                    cs.sipRemoveHeader(e.getKey());
                    cs.sipRemoveHeader(e.getKey() + ":");
                    cs.sipRemoveHeader(e.getKey() + ": ");
                    cs.sipAddHeader(e.getKey(), e.getValue());
                    cs.sipRemoveHeader("X-Placeholder");
                }

                cs.sendMessage(message);
            } else {
                instavoip.phoneLineManager().sendChatMessage(message, uri, accountID);
            }

            success = true;
        } catch (RuntimeException e) {
            AppLog.e(TAG, "Unable to send chat message", e);
        }

        return success;
    }

    /**
     * Hands the certificate bytes and their full length to the SIP service; needs init to have
     * run.
     */
    public static void loadRootCertificate(byte[] credentials) {instavoip.callManager().sipService().loadRootCertificateFromMemory(credentials, credentials.length);}

    /**
     * Gaining focus resumes the foreground line and losing it for good puts the line on hold with
     * a toast; both count as not user initiated, so mHoldForced is cleared. Transient focus
     * changes are ignored.
     */
    OnAudioFocusChangeListener mOnAudioFoucChangeListener = new OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    holdForegroundLine(false, false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Toast.makeText(context.getApplicationContext(), "Lost Audio Focus, call put on Hold", Toast.LENGTH_SHORT).show();
                    holdForegroundLine(true, false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads and logs the current audio mode and ringer mode; it changes neither.
     */
    public void setRingMode() {
        int streamMode, ringMode;

        streamMode = audioMgr.getMode();
        AppLog.d(TAG, "Stream mode: " + streamMode);

        ringMode = audioMgr.getRingerMode();
        AppLog.d(TAG, "Ring mode: " + ringMode);
    }

    /**
     * True only while a cellular call is off hook; a ringing cell call still returns false.
     */
    public boolean onNativeCellCall() { return (mNativeCallState == TelephonyManager.CALL_STATE_OFFHOOK); }

    /*------------------------------------------------------------
     * event bus listeners
     *------------------------------------------------------------*/

    public void onEventAsync(CallTransferUIEvent event) {
        // Two forms of transfer: between two of this app's lines, or the call on one line to a
        // participant's number.
        if (event.isLineToLineTransfer()) {
            AppLog.d(TAG, "received CallTransferUIEvent for destination line: " + event.getDestinationLineID() + " , from " + event.getSourceLineID());
            transferLine(event.getSourceLineID(), event.getDestinationLineID());
        } else {
            AppLog.d(TAG, "received CallTransferUIEvent for destination participant: " + event.getParticipant().getNumber());
            transferCall(event.getLineID(), event.getParticipant());
        }
    }

    /**
     * Runs on an EventBus async thread, so call setup does not hold up the poster.
     */
    public void onEventAsync(PlaceCallUIEvent event) {
        AppLog.d(TAG, "received PlaceCallUIEvent to participant: " + event.getParticipant().getDisplayString());
        this.makeCall(event.getParticipant(), event.getAdditionalHeaders());
    }

    /**
     * Does nothing until a foreground line exists.
     */
    public void onEventBackgroundThread(PlayToneUIEvent event) {
        if (lineManager != null && lineManager.getForegroundLine() != null) {
            lineManager.getForegroundLine().playTone(event.getTone());
        }
    }

    /**
     * Only digits, star and hash on button down send DTMF, as a fixed-length tone; key releases
     * and other keys are ignored.
     */
    public void onEventBackgroundThread(DTMFEvent event) {
        AppLog.d(TAG, "received DTMFEvent on Key: " + event.getKeyPressed().toString());

        switch (event.getKeyPressed()) {
            case BUTTON_0:
            case BUTTON_1:
            case BUTTON_2:
            case BUTTON_3:
            case BUTTON_4:
            case BUTTON_5:
            case BUTTON_6:
            case BUTTON_7:
            case BUTTON_8:
            case BUTTON_9:
            case BUTTON_STAR:
            case BUTTON_HASH:
                if (event.isButtonDown()) {
                    fixedLengthDTMF(event.getKeyPressed());
                }
                break;
        }
    }

    public void onEventBackgroundThread(CallSwitchLinesUIEvent event) {
        AppLog.d(TAG, "received CallSwitchLinesUIEvent");
        // The hold flag belongs to the line in front, so it is released before the switch, on the
        // line that was held. The flag is then cleared even if no resume happened.
        holdForegroundLine(false, false);
        // The new foreground line inherits the mute: if audio was muted, the new line is muted
        // too.
        lineManager.foregroundLine(event.getLineID());
        mForegroundLineOnHold = false;

        if (mAnalogChannelMuted) {
            muteAnalogChannel(event.getLineID(), true);
        }
    }

    /**
     * A line id of -1 accepts every incoming line, and each becomes foreground in turn, so the
     * last one in the returned list ends up in front.
     */
    public void onEventBackgroundThread(CallAnswerUIEvent event) {
        AppLog.d(TAG, "Received CallAnswerUIEvent");

        if (event.getLineID() == -1) {
            List<Integer> incomingCallList = lineManager.getLinesWithStatus(CallStatus.INCOMING);

            for (int i : incomingCallList) {
                instavoip.phoneLineManager().line(i).accept();
                lineManager.foregroundLine(i);
            }
        } else {
            instavoip.phoneLineManager().line(event.getLineID()).accept();
            lineManager.foregroundLine(event.getLineID());
        }
    }

    /**
     * Mute requests go through muteAnalogChannel so the line record and the audio channel stay in
     * step.
     */
    public void onEventBackgroundThread(CallMuteUIEvent event) {
        AppLog.d(TAG, "Received CallMuteUIEvent");
        muteAnalogChannel(event.getLineID(), event.getMuteState());
    }

    /**
     * A line id of -1 means the foreground line.
     */
    public void onEventBackgroundThread(CallHangupUIEvent event) {
        AppLog.d(TAG, "Received CallHangupUIEvent");
        int hangupLineID = event.getLineID();

        if (hangupLineID == -1) {
            hangupLineID = lineManager.getForegroundLineId();
        }

        hangupLine(hangupLineID);
    }

    /**
     * UI holds count as user initiated, so they release audio focus and take it back on resume.
     */
    public void onEventBackgroundThread(CallHoldUIEvent event) {
        AppLog.d(TAG, "received CallHoldUIEvent");
        boolean holdState = event.getHoldStatus();
        holdForegroundLine(holdState, true);
    }

    /**
     * Rejects the call ringing on the given line through LineManager.
     */
    public void onEventBackgroundThread(CallRejectUIEvent event) {
        AppLog.d(TAG, "received CallRejectUIEvent");
        lineManager.rejectCallOnLine(event.getLineID());
    }

    /**
     * Keeps LineManager in step with the engine's call status. HANGUP looks up the participant
     * before updating the status, then writes history. ACTIVE applies the tx gain and low-latency
     * mode and registers the call. FAILED posts a sticky message, so a UI that subscribes later
     * still gets it. INCOMING and OUTGOING register the line. IDLE clears its participants.
     */
    public void onEventBackgroundThread(CallStatusEvent event) {
        AppLog.d(TAG, "received CallStatusEvent with status: " + event.getCallStatus().toString() + " on line: " + event.getLineID());
        int currentVolume;
        Call c;

        if (event.getCallStatus() == CallStatus.HANGUP) {
            Participant p = lineManager.getParticipantForURI(event.getLineID(), event.getURI());
            lineManager.setLineStatus(event);
            addToHistory(event, p);
            currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            AppLog.d(TAG, "volume level at hangup: " + currentVolume + " on line: " + event.getLineID());
        } else if (event.getCallStatus() == CallStatus.OUTGOING_RINGBACK) {
            lineManager.setLineStatus(event);
        } else if (event.getCallStatus() == CallStatus.ACTIVE) {
            try {
                if (sysChannelGroup != null) {
                    sysChannelGroup.getMainChannel().setVolumeTx(deviceProperties.getTxAudioGain());
                    sysChannelGroup.getMainChannel().enableAudioReduceLatencyMode(true);
                }
            } catch (Exception e) {
                AppLog.e(TAG, "Error getting main channel on CallStatus Active event", e);
            }

            c = event.getCall();
            lineManager.addCallToLine(event.getLineID(), c);
            // RTP payload callbacks are turned on only when the app asks for them and the call's
            // audio channel is an RTP channel.
            if (AndroidSoftphone.usingRtpCallback() && event.getCall().getCallmgrCall().audioChannel() instanceof RtpAudioChannel) {
                RtpAudioChannel rtp = (RtpAudioChannel) event.getCall().getCallmgrCall().audioChannel();
                rtp.enableRtpPayloadCallbacks();
            }

            // A call that became active is taken as not on hold, so the next hold request acts.
            mForegroundLineOnHold = false;
            lineManager.setLineStatus(event);
            lineManager.addUriToParticipant(event.getURI(), event.getLineID());
            currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            AppLog.d(TAG, "volume level at call startup: " + currentVolume + " on line: " + event.getLineID());
        } else if (event.getCallStatus() == CallStatus.FAILED) {
            lineManager.setLineStatus(event);
            // The message resource is picked by the call's error value and shown under the
            // parameterised "call failed" title.
            int messageID = MessageUtils.getTypedMessageResourceID(com.minovex.instavoip.callmgr.Call.Error.class, event.getError());
            String messageTitle = context.getString(R.string.call_failed_message_title_parameterized);
            ShowUIMessageEvent uim = new ShowUIMessageEvent(messageTitle, messageID);
            de.greenrobot.event.EventBus.getDefault().postSticky(uim);
        } else if (event.getCallStatus() == CallStatus.INCOMING) {
            lineManager.addLine(event.getLineID(), event.getCall());
            Participant p;
            SipURI suri = null;

            try {
                suri = new SipURI(event.getURI());
            } catch (InvalidSipURIException e) {
                AppLog.e(TAG, "Unable to parse incoming sip URI");
                e.printStackTrace();
            }

            // If the URI does not parse, the line still gets a placeholder participant with number
            // "" and name "unknown".
            p = new Participant("", "unknown");

            if (suri != null) {
                p = ParticipantBuilder.buildParticipant(suri);
            }

            lineManager.addParticipantToLine(p, event.getLineID());
            lineManager.addUriToParticipant(event.getURI(), event.getLineID());
            lineManager.setLineStatus(event);
        } else if (event.getCallStatus() == CallStatus.OUTGOING) {
            lineManager.addLine(event.getLineID());
            // An outgoing call's line is brought to the front straight away.
            lineManager.foregroundLine(event.getLineID());
            lineManager.setLineStatus(event);
        } else if (event.getCallStatus() == CallStatus.IDLE) {
            lineManager.clearParticipantList(event.getLineID());
            lineManager.setLineStatus(event);

            // Mute is reset only once no line is in use, so a new call starts unmuted while a
            // remaining call keeps its mute.
            if (linesInUseCount() < 1) {
                mAnalogChannelMuted = false;
            }
        }
    }

    /**
     * Merges the second line into the first through LineManager.
     */
    public void onEventBackgroundThread(CallMergeCallUIEvent event) {
        AppLog.d(TAG, "received CallMergeCallUIEvent");
        lineManager.mergeLines(event.getLineID(), event.getLineID2());
    }

    public void onEventBackgroundThread(AccountRestartUIEvent event) {
        AppLog.d(TAG, "received AccountRestartUIEvent");

        // Accounts are restarted only when no line is in use; an account id of -1 restarts all of
        // them.
        if (linesInUseCount() == 0) {
            if (event.getAccountID() == -1) {
                instavoip.phoneLineManager().restartAllAccounts();
            } else {
                instavoip.phoneLineManager().restartAccount(event.getAccountID());
            }
        } else {
            AppLog.d(TAG, "Account(s) not restarted, detected line in use!");
        }
    }

    // Reconfigures the accounts before restarting them all
    public void onEventBackgroundThread(AccountReconfigureUIEvent event) {
        // Accounts are restarted even when reconfiguration returns false; only updateAccounts
        // depends on that result.
        AppLog.d(TAG, "received AccountReconfigureUIEvent");

        if (reconfigureAccounts()) {
            instavoip.phoneLineManager().updateAccounts();
        }

        instavoip.phoneLineManager().restartAllAccounts();
    }

    public void onEventBackgroundThread(NetworkTypeChangeEvent event) {
        AppLog.d(TAG, "received NetworkTypeChangeEvent");
        // Both dnsjava refreshes reload the system resolver settings, so lookups after the change
        // use the new network's DNS.
        ResolverConfig.refresh();
        Lookup.refreshDefault();

        // Hangup all calls on network change
        lineManager.hangupLine(0);
        lineManager.hangupLine(1);

        Network.refreshDNSDefaultResolver();

        if (lineManager != null && lineManager.getTotalInUse() == 0) {
            // Only reconfigure SIP accounts if we have network sensitive config params
            if (DatabaseManager.getInstance().haveNetworkSensitiveAccounts()) {
                if (reconfigureAccounts()) {
                    instavoip.phoneLineManager().updateAccounts();
                }
            }

            AppLog.d(TAG, "calling phoneLineManager().restartAllAccounts()");
            instavoip.phoneLineManager().restartAllAccounts();
        }
    }

    /**
     * Only caches the event; getLastKnownStatusEvent reads it back for the UI.
     */
    public void onEventBackgroundThread(AccountStatusChangeEvent event) {
        AppLog.d(TAG, "received AccountStatusChangeEvent saving status to cache");
        // Save registration events for UI if required...
        accountStatusHash.put(event.getAccountID(), event);
    }

    public void onEventBackgroundThread(LicenseFileUpdateEvent event) {
        // re-init if current license was invalid
        if (!mLicenseValid) {
            // Runs init again with the app context; init sets the license flag true, so later
            // update events do nothing.
            init(AndroidSoftphone.getAndriodSoftphoneContext());
        }
    }

    /**
     * Returns null for an account that has not reported any status yet.
     */
    public AccountStatusChangeEvent getLastKnownStatusEvent(Integer accountID) { return accountStatusHash.get(accountID); }

    /*------------------------------------------------------------
     * Helper methods for detecting incoming PSTN (cellular) call activity
     *------------------------------------------------------------*/
    private void registerPhoneListener(final boolean register) {
        // Listen for cellular call state changes
        mCellCallHandler.post(new Runnable() {
            // Unregistering reuses the stored listener, so LISTEN_NONE is sent for the instance
            // that was registered, and the stored reference is then cleared.
            public void run() {
                PhoneListener phoneListener = mPhoneListener != null ? mPhoneListener : new PhoneListener(context);
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (register) {
                    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    mPhoneListener = phoneListener;
                } else {
                    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                    mPhoneListener = null;
                }
            }
        });
    }

    /**
     * Inner class so it can set the shared native call state and hold or resume the foreground
     * line.
     */
    class PhoneListener extends PhoneStateListener {
        private Context context;

        public PhoneListener(Context c) {
            context = c;
        }

        /**
         * A cellular call going off hook holds the foreground line, and returning to idle resumes
         * it, both without touching audio focus; ringing only records the state.
         */
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    AppLog.d("CallRecorder", "CALL_STATE_RINGING");
                    mNativeCallState = TelephonyManager.CALL_STATE_RINGING;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    AppLog.d("CallRecorder", "CALL_STATE_OFFHOOK");
                    mNativeCallState = TelephonyManager.CALL_STATE_OFFHOOK;
                    holdForegroundLine(true, false);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    AppLog.d("CallRecorder", "CALL_STATE_IDLE");
                    mNativeCallState = TelephonyManager.CALL_STATE_IDLE;
                    holdForegroundLine(false, false);
                    break;
            }
        }
    }

    /**
     * Passes the handler to the engine callback handler; nothing happens before init has created
     * it.
     */
    public void registerForInterfaceEvents(InterfaceEventHandler eventHandler) {
        if (mHandler != null) {
            mHandler.registerForInterfaceEvents(eventHandler);
        }
    }

    /**
     * Unregisters by passing null to the same registration method.
     */
    public void unRegisterForInterfaceEvents() {
        if (mHandler != null) {
            mHandler.registerForInterfaceEvents(null);
        }
    }
}
