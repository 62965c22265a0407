package com.lanralin.instavoip.android.softphone;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallKeypadUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.DeviceRingtone;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.MessageUtils;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.garnelio.call.CallActiveFragment;
import com.garnelio.call.IncomingFragment;
import com.garnelio.call.OutgoingFragment;

import de.greenrobot.event.EventBus;

public class CallActivity extends AppCompatActivity implements ServiceConnection, ServiceAttachedActivity {

    public static final String KeyDisplayInfo = "com.govoip1.CallActivity.key_display_info";
    public static final String KeyCallType = "com.govoip1.CallActivity.key_call_type";
    public static final String KeyLineID = "com.govoip1.CallActivity.key_line_id";
    private static final String TAG = "CallActivity";
    public static final String TAG_LINE_0 = "Line_0_Fragment";
    public static final String TAG_LINE_1 = "Line_1_Fragment";
    /**
     * Static so it outlives a single activity instance. -1 means no line has been displayed yet.
     */
    public static int mLastDisplayedLine = -1;
    public static CallActivityType mLastCallType = CallActivityType.OUTGOING;
    public static boolean callBackPressed = false;

    // The service
    private IVService mIVService;
    private boolean mIsServiceBound;
    private boolean mCheckCallStateOnServiceConnected = false;

    AudioManager mAudioMgr = null;

    // The dialog currently showing, if any. Finishing the activity waits until it is dismissed.
    AlertDialog mShowingAlertDialog = null;
    private boolean mFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        SNAPApplication.setTheme(this);
        super.onCreate(savedInstanceState);
        this.doBindService();

        // Get the audio manager.
        mAudioMgr = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // function parameters
        int line = -1;
        CallActivity.CallActivityType callType = CallActivity.CallActivityType.OUTGOING;

        // Check whether we're recreating a previously destroyed instance
        Bundle extras = getIntent().getExtras();

        if (savedInstanceState == null) {
            if (extras != null) {
                int ct = extras.getInt(CallActivity.KeyCallType);
                line = extras.getInt(KeyLineID);
                callType = CallActivity.CallActivityType.values()[ct];
            }
        } else {
            // Restores what onSaveInstanceState wrote: an ordinal from mLastCallType and the
            // static mLastDisplayedLine.
            callType = CallActivity.CallActivityType.values()[savedInstanceState.getInt(KeyCallType)];
            line = savedInstanceState.getInt(KeyLineID);
        }

        displayFragment(line, callType, false);
    }

    @Override
    public void onBackPressed() {

        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count > 0) {
            Log.e(TAG, "assistTransfer = false");
            // A back stack entry here is the keypad added by presentKeyPad. Popping it also clears
            // the assisted-transfer flag.
            CallActiveFragmentBase.assistTransfer = false;
            getSupportFragmentManager().popBackStack();

        } else {

            // With no keypad on the back stack, super is not called. The activity stays alive with
            // the call, and the main screen is brought to the front.
            callBackPressed = true;
            Intent intent = new Intent(this, MainActivityTabbed.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                try {
                    getService().adjustStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    res = true;
                } catch (IVServiceNotConnectedException e) {
                    // When the service is unbound, the key falls back to default handling.
                    e.printStackTrace();
                    res = super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                try {
                    // A volume-down press while either line is ringing also silences the ringtone
                    // before lowering the volume.
                    if (IVService.getInstavoipMgr().linesInUseCount() != 0) {
                        if(IVService.getInstavoipMgr().getLineStatus(AndroidSoftphone.LINE_0) == CallStatus.INCOMING) {
                            DeviceRingtone.INSTANCE.stopAndroidRingtone();
                        }
                        else {
                            if (IVService.getInstavoipMgr().linesInUseCount() >= 1 && IVService.getInstavoipMgr().getLineStatus(AndroidSoftphone.LINE_1) == CallStatus.INCOMING) {
                                DeviceRingtone.INSTANCE.stopAndroidRingtone();
                            }
                        }
                    }
                        getService().adjustStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    res = true;
                } catch (IVServiceNotConnectedException e) {
                    e.printStackTrace();
                    res = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    public void onAttachedToWindow() {
        // Lets the call screen appear over the keyguard, wake the screen and run fullscreen, for
        // example when a call rings on a locked device.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbindService();
        // Hands the hardware volume keys back to the ring stream once the call screen is gone.
        setVolumeControlStream(AudioManager.STREAM_RING);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events posted while paused are not received, so the current state is read again before
        // re-registering. When the service is not yet bound, the check is deferred to
        // onServiceConnected.
        checkCallState();
        // Register that this activity is listening for events.
        EventBus.getDefault().register(this);
        if (AndroidSoftphone.showParticipantListFullMessage) {
            AndroidSoftphone.showParticipantListFullMessage = false;
            final String messageTitle = getString(R.string.call_failed_too_many_calls);
            Toast.makeText(getApplicationContext(), messageTitle, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // No longer listening for events (until onResume() is called again)
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(CallActivity.KeyLineID, mLastDisplayedLine);
        savedInstanceState.putInt(CallActivity.KeyCallType, mLastCallType.ordinal());
    }

    /**
     * Attempts to get the current line status and update the fragments if the service is bound.
     * If the service is not bound yet, sets mCheckCallStateOnServiceConnected to true so the call
     * state is checked once the service connects.
     */
    public void checkCallState() {
        CallStatus cs;
        if (mIVService != null) {
            // mLastDisplayedLine is static, so it can carry the line from an earlier instance.
            cs = IVService.getInstavoipMgr().getLineStatus(mLastDisplayedLine);
            changeStatus(mLastDisplayedLine, cs);
        } else {
            mCheckCallStateOnServiceConnected = true;
            AppLog.d(TAG, "Service is null while checking call state");
        }
    }

    private String getTagForLine(int lineID) {
        String tag = "";
        if (lineID == AndroidSoftphone.LINE_0) {
            tag = TAG_LINE_0;
        } else if (lineID == AndroidSoftphone.LINE_1) {
            tag = TAG_LINE_1;
        }
        return tag;
    }

    /**
     * This will show the fragment for the line specified and hide the fragment of the other line.
     *
     * @param lineID Line identifier indicating which tag the fragment is
     */
    private void switchFragment(int lineID, boolean removeOld) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switchFragment(lineID, ft, removeOld);
        ft.commit();
    }

    /**
     * This will show the fragment for the line specified and hide the fragment of the other line,
     * using the supplied transaction.
     *
     * @param lineID Line identifier indicating which tag the fragment is
     */
    private void switchFragment(int lineID, FragmentTransaction ft, boolean removeOld) {

        String newTag = getTagForLine(lineID);
        // Hides the other line's fragment, optionally removing it, and shows this line's. The
        // displayed line is recorded even when neither fragment exists.
        String currentTag = getTagForLine(AndroidSoftphone.otherLine(lineID));

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(currentTag);
        if (oldFragment != null) {
            ft.hide(oldFragment);
            if (removeOld) {
                ft.remove(oldFragment);
            }
        }
        Fragment newFragment = getSupportFragmentManager().findFragmentByTag(newTag);
        if (newFragment != null) {
            ft.show(newFragment);
        }
        mLastDisplayedLine = lineID;
    }

    /**
     * This presents the keypad view when show is true, otherwise it pops the back stack.
     *
     * @param lineID line identifier specifying the line which keypad view was requested from
     */
    private void presentKeyPad(int lineID, boolean show) {

        String tag = getTagForLine(lineID);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (show) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (currentFragment != null) {
                // The keypad is added without a fragment tag and on the back stack, so Back or a
                // hide request pops it. Nothing is added if the line has no fragment.
                ft.add(android.R.id.content, DialerTextFragment.newInstance(true, false, -1, lineID));
                ft.addToBackStack(tag);
            }
        } else {
            // The pop is asynchronous. The empty transaction below is still committed.
            getSupportFragmentManager().popBackStack(); // Remove the dialerTextFragment
        }

        ft.commit();
    }

    /**
     * This method adds or replaces the fragment for the line and shows it.
     *
     * @param type The type of fragment to present
     */
    private void displayFragment(int lineID, CallActivityType type, boolean deleteOld) {

        String targetTag = getTagForLine(lineID);
        Fragment targetFrag;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        targetFrag = getSupportFragmentManager().findFragmentByTag(targetTag);

        // show the switch-lines button if more than one line is in use
        boolean showSwitch;
        // Binding is asynchronous, so during onCreate the service is never connected yet. A
        // fragment created there always starts without the switch-lines button.
        if (mIVService != null) {
            showSwitch = IVService.getInstavoipMgr().linesInUseCount() > 1;
        } else {
            showSwitch = false;
        }

        if (targetFrag == null) {
            switch (type) {
                case ACTIVE:
                    ft.add(android.R.id.content, CallActiveFragment.newInstance(lineID), targetTag);
                    break;
                case INCOMING:
                    ft.add(android.R.id.content, IncomingFragment.newInstance(lineID, showSwitch), targetTag);
                    break;
                case OUTGOING:
                    ft.add(android.R.id.content, OutgoingFragment.newInstance(lineID, showSwitch), targetTag);
                    break;
            }
        } else {
            switch (type) {
                case ACTIVE:
                    if (!(targetFrag instanceof CallActiveFragment)) {
                        // replace() removes every fragment in android.R.id.content, including the
                        // other line's fragment and a keypad, not just the one under targetTag.
                        ft.replace(android.R.id.content, CallActiveFragment.newInstance(lineID), targetTag);
                    }
                    break;
                case INCOMING:
                    if (!(targetFrag instanceof IncomingFragment)) {
                        ft.replace(android.R.id.content, IncomingFragment.newInstance(lineID, showSwitch), targetTag);
                    }
                    break;
                case OUTGOING:
                    if (!(targetFrag instanceof OutgoingFragment)) {
                        ft.replace(android.R.id.content, OutgoingFragment.newInstance(lineID, showSwitch), targetTag);
                    }
                    break;
            }
        }
        mLastCallType = type;

        // Shares the same transaction, so the add/replace and the hide/show land in one commit. A
        // fragment added just above is not yet findable by tag, so it is not shown explicitly;
        // added fragments start visible.
        switchFragment(lineID, ft, false);

        ft.commit();
    }

    public void bluetoothAudioMenu(View v) {
    }

    public void speakerAudioMenu(View v) {
    }

    public void handsetAudioMenu(View v) {
    }

    /**
     * Resets the service's call state and closes the call screen.
     */
    public void endFragmentOnLine(int lineID) {
        // Does nothing while unbound. It finishes directly, without the dialog wait that
        // finish_activity does.
        if (mIVService != null) {
            mIVService.resetIVP();
            finish();
        }
    }

    public void onEventMainThread(CallKeypadUIEvent event) {
        // Receives a message from the main view when show keypad is selected
        AppLog.d(TAG, "Received keypad event, requested state: " + event.getKeypadEnabled());
        presentKeyPad(event.getLineID(), event.getKeypadEnabled());
    }

    /**
     * Returns true only when no lines remain in use and the activity has started finishing.
     * Callers use this to skip showing messages on a closing screen. An IDLE status with both
     * lines still in use changes nothing here.
     */
    public boolean changeStatus(int currentLine, CallStatus cs) {

        boolean exiting = false;

        try {
            // Called only to throw IVServiceNotConnectedException when unbound. The catch below
            // then makes the whole status change a no-op that returns false.
            getService();
            int foregroundLineID = IVService.getInstavoipMgr().getForegroundLineID();

            if (cs == CallStatus.IDLE) {

                AppLog.d(TAG, "Received call idle status, closing activity");
                // call idled, check for calls on the other line and show
                // that call (if available) or close activity (no calls in use)
                getService();
                int linesInUse = IVService.getInstavoipMgr().linesInUseCount();
                if (linesInUse == 0) {
                    AppLog.d(TAG, "lines in use count is 0");
                    exiting = true;
                    finish_activity();

                } else if (linesInUse == 1 && currentLine == foregroundLineID) {
                    // the other line is still in use, so switch lines in the call UI
                    AppLog.d(TAG, "lines in use count is 1, and current line is foreground");
                    EventBus.getDefault().post(new CallSwitchLinesUIEvent(AndroidSoftphone.otherLine(foregroundLineID)));
                } else if (linesInUse == 1) {
                    AppLog.d(TAG, "lines in use count is 1, and current line is not foreground");
                    // The current line has been returned to idle and is not the foreground line
                    EventBus.getDefault().post(new CallHangupUIEvent(currentLine));

                }

            }
            // Else if status is hangup or failed
            else if (cs == CallStatus.FAILED || cs == CallStatus.HANGUP) {
                // hangup or failed message: if one call is still in use, show its line

                AppLog.d(TAG, "Received call hangup or failed event");
                getService();
                int linesInUse = IVService.getInstavoipMgr().linesInUseCount();
                if (linesInUse == 1 && currentLine == foregroundLineID) {

                    Fragment currentFrag = getSupportFragmentManager().findFragmentByTag(getTagForLine(currentLine));
                    if (currentFrag instanceof OutgoingFragment || currentFrag instanceof IncomingFragment || currentFrag instanceof CallActiveFragment) {
                        AppLog.d(TAG, "hangup detected on active line and one call still active");
                        // call activity is still visible and another call is still active

                        EventBus.getDefault().post(new CallSwitchLinesUIEvent(AndroidSoftphone.otherLine(foregroundLineID)));

                    }
                } else if (linesInUse == 1 && currentLine != foregroundLineID) {
                    // the hung up line is not the foreground line, so show the other line
                    switchFragment(AndroidSoftphone.otherLine(currentLine), true);
                }

            }
            // Else if status is Active
            else if (cs == CallStatus.ACTIVE) {
                // Display call active fragment
                displayFragment(currentLine, CallActivityType.ACTIVE, false);
            }
            // else if status is OutgoingRingback, or Outgoing on the foreground line
            else if (cs == CallStatus.OUTGOING_RINGBACK || cs == CallStatus.OUTGOING && currentLine == foregroundLineID) {
                displayFragment(currentLine, CallActivityType.OUTGOING, false);
            }
            // Else if status is incoming - present incoming fragment
            else if (cs == CallStatus.INCOMING) {
                displayFragment(currentLine, CallActivityType.INCOMING, false);
            }


        } catch (IVServiceNotConnectedException e) {
        }
        return exiting;
    }

    // Updates the fragments for the new call status and shows any pending message if the activity stays open.
    public void onEventMainThread(CallStatusEvent cse) {
        // A pending message is taken from the sticky event and removed, so it is shown once. It is
        // skipped entirely when the activity is closing.
        if (!changeStatus(cse.getLineID(), cse.getCallStatus())) {
            ShowUIMessageEvent messageEvent = EventBus.getDefault().getStickyEvent(ShowUIMessageEvent.class);
            if (messageEvent != null) {
                EventBus.getDefault().removeStickyEvent(ShowUIMessageEvent.class);
                // Pop up the message
                mShowingAlertDialog = MessageUtils.showMessageDialog(this, messageEvent);
                // If finish_activity ran while the dialog was up, the dismiss listener completes
                // the finish.
                mShowingAlertDialog.setOnDismissListener(alertDismissListener);
            }
        }
    }

    DialogInterface.OnDismissListener alertDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            mShowingAlertDialog = null;
            if (mFinished) {
                finish_activity();
            }
        }
    };

    private void finish_activity() {
        // Set before the dialog check so that a later dismiss still finishes the activity.
        mFinished = true;
        if (mShowingAlertDialog == null) {
            AppLog.w(TAG, "calling finish");
            finish();
            Intent intent = new Intent(this, MainActivityTabbed.class);
            // REORDER_TO_FRONT brings an existing main activity forward rather than stacking a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);
        } else {
            AppLog.w(TAG, "Showing alert dialog when finish_activity was called, can't finish");
        }
    }

    public void onEventMainThread(ForegroundLineChangeEvent event) {

        int lineID = event.getLineID();

        try {
            getService();
            CallStatus cs = IVService.getInstavoipMgr().getLineStatus(lineID);
            if (cs != null) {
                if (cs == CallStatus.ACTIVE) {
                    displayFragment(lineID, CallActivityType.ACTIVE, false);
                } else if (cs == CallStatus.OUTGOING_RINGBACK || cs == CallStatus.OUTGOING) {
                    displayFragment(lineID, CallActivityType.OUTGOING, false);
                } else if (cs == CallStatus.INCOMING) {
                    displayFragment(lineID, CallActivityType.INCOMING, false);
                } else if (cs == CallStatus.IDLE) {
                    getService();
                    int linesInUse = IVService.getInstavoipMgr().linesInUseCount();
                    // The idled line was in the foreground, and the remaining call on the other
                    // line is brought up instead.
                    if (linesInUse == 1) {
                        // other line still has a call, so we should switch the fragment to present it
                        getService();
                        CallStatus otherlineStatus = IVService.getInstavoipMgr().getLineStatus(AndroidSoftphone.otherLine(lineID));
                        if (otherlineStatus != null) {
                            if (otherlineStatus == CallStatus.ACTIVE) {
                                displayFragment(AndroidSoftphone.otherLine(lineID), CallActivityType.ACTIVE, true);
                            } else if (otherlineStatus == CallStatus.OUTGOING_RINGBACK || otherlineStatus == CallStatus.OUTGOING) {
                                displayFragment(AndroidSoftphone.otherLine(lineID), CallActivityType.OUTGOING, true);
                            } else if (otherlineStatus == CallStatus.INCOMING) {
                                displayFragment(AndroidSoftphone.otherLine(lineID), CallActivityType.INCOMING, true);
                            } else {
                                switchFragment(AndroidSoftphone.otherLine(lineID), true);
                            }
                        }
                    } else if (linesInUse == 0) {
                        // No calls remain, so the screen closes, after any message dialog is
                        // dismissed.
                        finish_activity();
                    }
                } // End Else If status is idle

            } // End If CS != NULL
        } catch (IVServiceNotConnectedException e) {
            AppLog.e(TAG, "Service not connected in CallActivity when attempting to switch lines");
            e.printStackTrace();
        }

    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        mIVService = ((IVService.IVServiceBinder) service).getService();
        EventBus.getDefault().post(new ServiceConnectedEvent(true));
        // Runs the check that checkCallState deferred while the service was unbound.
        if (mCheckCallStateOnServiceConnected) {
            checkCallState();
            mCheckCallStateOnServiceConnected = false;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the service's process is lost. The binding itself stays in place, so
        // mIsServiceBound is left set for onDestroy to unbind.
        mIVService = null;
        EventBus.getDefault().post(new ServiceConnectedEvent(false));
    }

    public IVService getService() throws IVServiceNotConnectedException {
        if (mIVService == null) throw new IVServiceNotConnectedException();
        return mIVService;
    }

    private void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(getApplicationContext(), IVService.class), this, Context.BIND_AUTO_CREATE);
        // Guards doUnbindService so unbindService is called at most once.
        mIsServiceBound = true;
    }

    private void doUnbindService() {
        if (mIsServiceBound) {
            // Detach our existing connection.
            unbindService(this);
            mIsServiceBound = false;
        }
    }

    /**
     * Ordinals are stored in intents and saved state. Keep the order, and INCOMING as 0, stable.
     */
    public enum CallActivityType {
        INCOMING,
        OUTGOING,
        ACTIVE
    }
}
