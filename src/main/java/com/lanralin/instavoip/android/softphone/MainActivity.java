/*
 * Main softphone screen that starts and binds the call service, listens on EventBus while in the
 * foreground, and sends call and message events to the call screen or to dialogs. onResume
 * registers on the bus, binds the service and reads the extras of the current intent, and onPause
 * undoes the registration and binding. When the service connects, onServiceConnected stores it and
 * usually calls checkCallStatus, which either opens CallActivity for a pending or active
 * foreground call or shows a queued sticky message. Back presses pop a counted screen stack; when
 * the stack is empty, a timed second press sends the task to the background.
 */
package com.lanralin.instavoip.android.softphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.DTMFAddContactEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.MessageUtils;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Call;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own ServiceConnection, so bindService and unbindService both pass this; the Google
 * API client callbacks at the end have empty bodies.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection, ServiceAttachedActivity,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = "MainActivity";

    /*
     * Enums
     */
    public enum Notify {
        ACTION_BACK_BUTTON
    }

    // ********************************
    //
    // Constants
    //
    // ********************************

    public final static String KeyExtraEXIT = "com.govoip1.MainActivity.KeyExtraExit";
    /**
     * These extras are read in onResume; a true add-or-transfer flag changes how call status
     * events and placed calls are handled below.
     */
    public final static String KeyExtraAddOrTransferCall = "com.govoip1.MainActivity.KeyExtraAddOrTransferCall";
    public final static String KeyExtraTransferCall = "com.govoip1.MainActivity.KeyExtraTransferCall";
    public final static String KeyExtraTransferLineID = "com.govoip1.MainActivity.KeyExtraTransferLineID";

    /**
     * Length of the double-press window in milliseconds; the reset task in onBackPressed schedules
     * a literal 5 seconds, which equals this value.
     */
    public static final long mBackPressExitWarnTimeInMills = 5000;
    /**
     * Static, so it is shared by every instance of this activity; it is written only while holding
     * the MainActivity.class lock, and zero means no first press is pending.
     */
    private static long mLastBackPressTime = 0;

    /**
     * Static single-thread scheduler whose only job here is clearing mLastBackPressTime after the
     * warning window ends.
     */
    private static final ScheduledExecutorService mBackPressResetTimer = Executors.newSingleThreadScheduledExecutor();

    /**
     * Counts screens pushed through addBackstack; onBackPressed decrements it while it is
     * positive.
     */
    private int screenStackSize = 0;
    protected boolean mAddOrTransferCall = false;
    protected boolean mTransferCall = false;
    /**
     * Stays -1 when the intent carries no line ID extra.
     */
    protected int mTransferLineID = -1;
    protected boolean mCheckStatusOnServiceConnected = false;
    protected boolean mAllowCallInBackground = false;

    // ********************************
    //
    // Activity lifecycle methods
    //
    // ********************************

    protected IVService mIVService;
    /**
     * Set as soon as bindService is requested, before the connection arrives, so doUnbindService
     * calls unbindService only after a bind.
     */
    protected boolean mIsServiceBound;

    public GoogleApiClient mGoogleApiClient;
    public Location mLastLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service is started as well as bound, so it keeps running after onPause unbinds it.
        super.onCreate(savedInstanceState);

        // Start service required to run so lines can be created, etc.
        startService(new Intent(getApplicationContext(), IVService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes onResume read the extras of the newest intent; for example,
        // an intent with KeyExtraEXIT set to true, delivered to a running instance, makes the next
        // onResume finish.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unregister is in onPause().
        EventBus.getDefault().register(this);
        // Binding is asynchronous, so mIVService stays null until onServiceConnected runs, even
        // after this call returns.
        doBindService();

        // Check for exit request.
        boolean dtmfFromServiceFlag = getIntent().getBooleanExtra(KeyExtraEXIT, false);
        // On an exit request the other extras are not read; the registration and binding done
        // above are undone in onPause.
        if (dtmfFromServiceFlag) {
            finish();

        } else {

            mAddOrTransferCall = getIntent().getBooleanExtra(KeyExtraAddOrTransferCall, false);
            mTransferCall = getIntent().getBooleanExtra(KeyExtraTransferCall, false);
            mTransferLineID = getIntent().getIntExtra(KeyExtraTransferLineID, -1);

            mAllowCallInBackground = AndroidSoftphone.getBooleanProperty("allow_call_in_background", false);

            if (AndroidSoftphone.showParticipantListFullMessage) {
                // The static flag is cleared before the toast is shown, so each full-list failure
                // produces one toast.
                AndroidSoftphone.showParticipantListFullMessage = false;

                String messageTitle = getString(R.string.call_failed_too_many_calls);
                Toast.makeText(getApplicationContext(), messageTitle, Toast.LENGTH_LONG).show();
            }

            AndroidSoftphone.androidSoftphone.checkAudioMode();
        }
    }

    /**
     * Unlike getNameOnActiveLine, a null service or participant is not caught here; every
     * double-quote character is stripped from the caller ID.
     */
    public String getCallerIDOnActiveLine() {
        Participant p = mIVService.getInstavoipMgr().getMainParticipantOnForegroundLine();
        return p.getCallerIDString().replace("\"", "");
    }

    /**
     * Returns an empty string when the service, manager or participant is null, because the
     * resulting NullPointerException is swallowed.
     */
    public String getNameOnActiveLine() {
        String contactID = "";
        try {
            Participant p = mIVService.getInstavoipMgr().getMainParticipantOnForegroundLine();
            contactID = p.getDisplayString();
        } catch (NullPointerException e) {
        }
        return contactID;
    }


    /**
     * True only for ringback, outgoing, incoming or active; false when the service is not
     * connected, no status has been recorded, or a NullPointerException occurs.
     */
    public boolean onCall() {
        try {
            if (mIVService != null) {
                CallStatusEvent.CallStatus cs = mIVService.getInstavoipMgr().getLastForegoundCallStatusEvent();
                if (cs != null) {
                    return (cs == CallStatusEvent.CallStatus.OUTGOING_RINGBACK || cs == CallStatusEvent.CallStatus.OUTGOING || cs == CallStatusEvent.CallStatus.INCOMING || cs == CallStatusEvent.CallStatus.ACTIVE);
                }
            }
        } catch (NullPointerException e) {
        }
        return false;
    }


    /**
     * Checks the call status to see if we need to update the UI for an active (or pending) call.
     */
    public void checkCallStatus() {
        boolean startingActivity = false;
        // mIVService is dereferenced without a null check, so callers must make sure the service
        // is connected, as onServiceConnected does by setting it first.
        InstavoipManager mgr = mIVService.getInstavoipMgr();
        if (mgr != null) {
            CallStatusEvent.CallStatus cs = mgr.getLastForegoundCallStatusEvent();
            int lineID = mIVService.getInstavoipMgr().getForegroundLineID();
            // If CallActivity.callBackPressed is set, this check opens no call screen and clears
            // the flag, so only one automatic reopen is skipped after the user backs out of a
            // call.
            if (cs != null && !CallActivity.callBackPressed) {
                if (cs == CallStatusEvent.CallStatus.OUTGOING_RINGBACK || cs == CallStatusEvent.CallStatus.OUTGOING) {
                    AppLog.d(TAG, "Main Activity detected call in progress, switching to CallActivity");
                    startCallActivity(CallActivity.CallActivityType.OUTGOING, lineID);
                    startingActivity = true;
                } else if (cs == CallStatusEvent.CallStatus.INCOMING) {
                    startCallActivity(CallActivity.CallActivityType.INCOMING, lineID);
                    startingActivity = true;
                } else if (cs == CallStatusEvent.CallStatus.ACTIVE) {
                    startCallActivity(CallActivity.CallActivityType.ACTIVE, lineID);
                    startingActivity = true;
                }
            } else {
                CallActivity.callBackPressed = false;
                mCheckStatusOnServiceConnected = true;
            }
            // Messages are shown only when this screen stays in front; otherwise the sticky event
            // waits for a later check.
            if (!startingActivity) {
                checkForMessages();
            }
        }
    }

    // ****************************
    //
    // App lifecycle utility methods
    //
    // ****************************

    /**
     * Looks for a sticky ShowUIMessageEvent.
     * <p>
     * If found, removes the sticky event and displays the corresponding message dialog.
     */
    private void checkForMessages() {
        // The sticky event is removed before the dialog is shown, so each message is displayed
        // once.
        ShowUIMessageEvent event = EventBus.getDefault().getStickyEvent(ShowUIMessageEvent.class);
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(ShowUIMessageEvent.class);
            MessageUtils.showMessageDialog(this, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: unregisters from the bus and unbinds, while the started service keeps
        // running.
        EventBus.getDefault().unregister(this);
        doUnbindService();
        AndroidSoftphone.androidSoftphone.checkAudioMode();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AndroidSoftphone.androidSoftphone.checkAudioMode();
    }

    public void addBackstack() {
        screenStackSize++;
    }

    /*
     * Pops the screen stack if it is not empty; otherwise moves the task to the
     * background, warning the user on the first press if so configured.
     */
    public void onBackPressed() {
        if (screenStackSize > 0) {
            // Leaving a pushed screen also ends any assisted transfer in progress.
            if (CallActiveFragmentBase.assistTransfer) {
                Log.e(TAG, "assistTransfer = false");
                CallActiveFragmentBase.assistTransfer = false;
            }
            --screenStackSize;

            super.onBackPressed();
        } else {
            boolean warnBeforeExit = AndroidSoftphone.getBooleanProperty("warn_user_before_exit", AppConstants.DEFAULT_WARN_USER_BEFORE_EXIT);
            // double-press back to move the task to the background
            if (mLastBackPressTime != 0 && mLastBackPressTime + mBackPressExitWarnTimeInMills > System.currentTimeMillis() || !warnBeforeExit) {
                moveTaskToBack(true);
            } else {
                Toast.makeText(this, R.string.main_exit_warning, Toast.LENGTH_SHORT).show();
                // The captured time lets the reset task clear only its own press, so a newer press
                // that replaced the timestamp is not wiped by an older task.
                final long pressTime = System.currentTimeMillis();
                synchronized (MainActivity.class) {
                    mLastBackPressTime = pressTime;
                }
                Runnable task = new Runnable() {
                    public void run() {
                        synchronized (MainActivity.class) {
                            if (mLastBackPressTime == pressTime) {
                                mLastBackPressTime = 0;
                            }
                        }
                    }
                };
                mBackPressResetTimer.schedule(task, 5, TimeUnit.SECONDS);
            }
        }

    }

    // ****************************
    //
    // Button-click handlers
    //
    // ****************************

    View.OnClickListener addCallButtonListener = new View.OnClickListener() {

        // Handles the bottom buttons of the add-call screen; the hangup event is posted with line
        // ID -1.
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.call_bottom_left_button:

                    // Hang up the call.
                    EventBus.getDefault().post(new CallHangupUIEvent(-1));
                    break;

                case R.id.call_bottom_right_button:
                    // Return to the call Activity.
                    finish();
                    break;

                default:
                    break;
            }
        }
    };


    // ********************************
    //
    // Menu methods
    //
    // ********************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items but returns true.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    /**
     * The call type is passed as its ordinal, so CallActivity must turn it back into a type using
     * the same enum order.
     */
    private void startCallActivity(CallActivity.CallActivityType type, int lineID) {
        Intent intent = new Intent(MainActivity.this, CallActivity.class);
        intent.putExtra("com.govoip1.CallActivity.key_call_type", type.ordinal());
        intent.putExtra("com.govoip1.CallActivity.key_line_id", lineID);
        startActivity(intent);
    }

    // ****************************
    //
    //  Event handler methods
    //
    // ****************************

    /**
     * Shows a message dialog based on the event content.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(ShowUIMessageEvent event) {
        MessageUtils.showMessageDialog(this, event);
    }

    /**
     * Filters for call status events; finishes the activity if hang up occurred.
     */

    @SuppressWarnings({"unused", "UnusedParameters"})
    public void onEventMainThread(CallStatusEvent event) {

        try {
            // In add-call mode without a transfer, only a hangup on the foreground line matters
            // and every other status is ignored; getService throws if the service is disconnected,
            // and that exception is caught at the end.
            if (mAddOrTransferCall && !mTransferCall) {
                int lineID = event.getLineID();
                getService();
                if (lineID == mIVService.getInstavoipMgr().getForegroundLineID() && event.getCallStatus() == CallStatusEvent.CallStatus.HANGUP) {
                    finish();
                }
                return;
            }

            if (event.getCallStatus() == CallStatusEvent.CallStatus.OUTGOING) {
                startCallActivity(CallActivity.CallActivityType.OUTGOING, event.getLineID());
                return;
            }

            if (event.getCallStatus() == CallStatusEvent.CallStatus.INCOMING) {
                // While the device is on a cellular call (off-hook), an incoming VoIP call is
                // rejected instead of opening the incoming screen.
                TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                    startCallActivity(CallActivity.CallActivityType.INCOMING, event.getLineID());
                } else {
                    // Reject the call.
                    EventBus.getDefault().post(new CallRejectUIEvent(event.getLineID()));
                }
                return;
            }
            if (event.getCallStatus() == CallStatusEvent.CallStatus.FAILED) {
                // The failure dialog takes its text from the Call.Error value carried by the
                // event.
                MessageUtils.showMessageDialog(this, R.string.call_failed_message_title, Call.Error.class, event.getError());
            }
        } catch (IVServiceNotConnectedException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Filters for account status events; looks up the message for account errors.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AccountStatusChangeEvent event) {

        if (event.isError()) {
            MessageUtils.getTypedMessageResourceID(Account.Error.class, event.getError());
        }
    }

    /**
     * Finishes the activity when a call transfer is requested.
     */

    @SuppressWarnings({"unused", "UnusedParameters"})
    public void onEventMainThread(CallTransferUIEvent event) {
        // Any transfer request closes this screen and returns to the activity below it.
        finish();
    }


    /**
     * Handles a placed call; returns to the call screen if adding a call during an active one.
     */

    @SuppressWarnings({"unused", "UnusedParameters"})
    public void onEventMainThread(PlaceCallUIEvent event) {
        AppLog.d(TAG, "Received PlaceCallEvent");

        // When adding a call during a live one, the call screen is brought back, and the flag is
        // cleared so later events use normal handling.
        if (mAddOrTransferCall) {
            if (onCall()) {
                checkCallStatus();
                Intent intent = new Intent(MainActivity.this, CallActivity.class);
                // REORDER_TO_FRONT brings an existing CallActivity forward instead of stacking a
                // new one; checkCallStatus may already have started one through startCallActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
            mAddOrTransferCall = false;
            // Both branches end with back handling, which pops a pushed screen or, if the stack is
            // empty, warns or moves the task back.
            onBackPressed();
        } else {
            onBackPressed();
        }
    }

    /**
     * Handle the add to contact list event
     *
     */
    @SuppressWarnings({"unused", "UnusedParameters"})
    public void onEventMainThread(DTMFAddContactEvent event) {


        // Only device contacts are handled here; when internal contacts are in use this handler
        // does nothing.
        boolean useInternal = AndroidSoftphone.getBooleanProperty("use_internal_contacts");
        String phoneType = AndroidSoftphone.getStringProperty("device_contacts_phone_type", "Internet");
        if (!useInternal) {
            Intent intent = new Intent(Intent.ACTION_INSERT);

            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, event.getNumber());
            // The phone type comes from configuration and defaults to "Internet".
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, phoneType);

            startActivity(intent);
        }

    }


    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to the service's own binder class, so this connection works only for
        // IVService binds.
        mIVService = ((IVService.IVServiceBinder) service).getService();
        mIVService.setVolumeControl(this);
        // Automatic call-screen switching is skipped while adding or transferring a call, or when
        // calls may run in the background.
        if (!mAddOrTransferCall && !mAllowCallInBackground) {
            checkCallStatus();
        }

        // Tells other subscribers that the service is now reachable; the disconnect callback posts
        // false.
        EventBus.getDefault().post(new ServiceConnectedEvent(true));
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        EventBus.getDefault().post(new ServiceConnectedEvent(false));
        // Clearing the reference makes getService throw IVServiceNotConnectedException until the
        // next connection.
        mIVService = null;
    }

    @Override
    public IVService getService() throws IVServiceNotConnectedException {
        if (mIVService == null) {
            throw new IVServiceNotConnectedException();
        }
        return mIVService;
    }

    void doBindService() {
        bindService(new Intent(getApplicationContext(), IVService.class), this, BIND_AUTO_CREATE);
        // The flag is set whatever bindService returns.
        mIsServiceBound = true;
    }

    void doUnbindService() {
        if (mIsServiceBound) {
            unbindService(this);
            mIsServiceBound = false;
        }
    }

    /**
     * Google API client callbacks are implemented with empty bodies, so connection changes have no
     * effect on this activity.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }
}
