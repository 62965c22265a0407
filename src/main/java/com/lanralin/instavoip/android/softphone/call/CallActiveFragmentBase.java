/*
 * Drives the in-call screen for one phone line: it inflates the call layout, turns button presses
 * and toggle changes into EventBus UI events tagged with its line ID, and redraws itself whenever
 * call-status, foreground-line, service-connected or Bluetooth events arrive. State shared across
 * methods includes the line ID, the call start time read by a once-a-second timer, and the
 * bluetooth and speaker flags that decide which audio-output event is posted; static flags for a
 * pending assisted transfer and for recording outlive any single fragment. The fragment registers
 * with the EventBus in onCreate and unregisters in onDestroy, and it starts the timer and the
 * proximity wake lock in onResume and stops both in onPause. Recording, phone switching and device
 * lookup call a remote API on background threads, then hop back to the UI thread to dismiss
 * progress dialogs and show results.
 */
package com.lanralin.instavoip.android.softphone.call;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.events.BluetoothHeadsetEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.events.RequestBluetoothStatus;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AudioOutputSelectionUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHoldUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallKeypadUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMergeCallUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMuteUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSplitCallUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.MediaButtonHeadsetHookPressUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.BluetoothHeadsetUtils;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.AutocompleteDialogNumber;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.adapters.AutocompleteNumberAdapter;
import com.lanralin.snapmobileandroid.utilities.adapters.CallAutocompleteAdapter;
import com.garnelio.call.CallActiveFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click, checked-change and sensor listener for most of its own buttons, so
 * onClick and onCheckedChanged switch on the view ID to find out which control fired.
 */
public class CallActiveFragmentBase extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SensorEventListener {
    /**
     * Also serves as the tag of the proximity wake lock created in enableProximityDimmer.
     */
    private static final String TAG = "CallActiveFragment";

    /**
     * True while an assisted transfer waits for its second call; while set, the transfer button
     * completes the transfer instead of opening the menu. Hangup, merge and completion clear it,
     * and being static it is seen by the fragment of either line.
     */
    public static boolean assistTransfer = false;
    /**
     * This class only reads it right after posting a transfer event, showing the failure toast and
     * resetting it to false when it is already true.
     */
    public static boolean transferFailed = false;
    /**
     * Picks the start or stop label in the more menu; recordCall flips it before its request
     * finishes, and every hangup path resets it to false.
     */
    private static boolean callRecording = false;

    /**
     * Key used both in the arguments bundle from newInstance and in the saved instance state, so
     * onCreate finds the line ID either way.
     */
    protected static final String KeyLineID = "CallActiveFragment_KeyLineID";

    protected TextView contactHeader = null;
    protected TextView additionalInfo = null;

    protected FloatingActionButton endCallButton = null;
    protected FloatingActionButton switchCallButton = null;
    protected RelativeLayout rightButtonLayout = null;

    protected LinearLayout optionButtonLayout = null;
    protected LinearLayout otherCallLayout = null;
    protected TextView otherCallTextView = null;
    protected ToggleButton muteToggleButton = null;
    protected ToggleButton holdToggleButton = null;
    protected ToggleButton speakerToggleButton = null;
    protected Button addCallButton = null;
    protected Button mergeCallButton = null;
    protected Button keypadButton = null;
    protected Button transferButton = null;
    protected ToggleButton allAudioToggleButton = null;
    /**
     * After changeAudioType runs, at most one of bluetooth and speaker is true; both false means
     * handset output.
     */
    protected boolean bluetooth = false;
    protected boolean speaker = false;
    /**
     * Lets enableBluetoothButton set up the audio selector only once unless a headset is
     * connected.
     */
    protected boolean bluetoothInitialized = false;
    protected Button switchPhoneButton = null;
    protected ToggleButton mergeSplitToggleButton = null;
    protected Button moreButton = null;
    protected Button contactsButton = null;

    /**
     * Posts callTimerThread back to itself every second while the fragment is resumed.
     */
    protected Handler callTimerHandler = new Handler();
    /**
     * Epoch milliseconds of the call start; setCallerInfo replaces it with the service's start
     * time, and on recreation it stays 0 until then.
     */
    protected long mStartTime = 0;
    protected Tracker mTracker;
    protected int mLineID;

    /**
     * Only ever set to true here, when the keypad button is pressed.
     */
    protected boolean mKeypadEnabled = false;
    /**
     * Newline-separated participant names or numbers built by setCallerInfo and shown in the
     * header.
     */
    protected String mContactInfo = "";
    /**
     * Gates both options-menu items in onPrepareOptionsMenu; this class never changes it from
     * true.
     */
    protected boolean mAllowTransfers = true;

    protected PowerManager.WakeLock mCallWakelock;
    /**
     * Created lazily on API 21 and above, acquired in onResume and released in onPause.
     */
    protected PowerManager.WakeLock mProximityWakeLock;

    protected PowerManager powerManager;
    /**
     * Shared by recordCall and switchPhone; whichever runs last owns the reference that its
     * background callback dismisses.
     */
    private ProgressDialog pd;
    /**
     * Root of the inflated layout, kept so onSensorChanged can disable every child view while the
     * phone is near the face.
     */
    protected View currentView = null;

    /**
     * Long-pressing the end-call button hangs up and closes this line's fragment at once.
     */
    View.OnLongClickListener hangupButtonLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Resets the one-shot switch and recording flags so the next call starts with a fresh
            // menu and switch-phone option.
            hasSwitched = false;
            callRecording = false;
            EventBus.getDefault().post(new CallHangupUIEvent(mLineID));

            // immediately close the fragment rather than waiting for the hangup/terminate to come back
            AppLog.e(TAG, "Fragment " + TAG + " forcefully closed by user hangup longpress");
            ((CallActivity) getActivity()).endFragmentOnLine(mLineID);

            // Returning true consumes the long press so the click handler does not also fire.
            return true;
        }
    };

    /**
     * Creates a new call fragment for the given line.
     */
    public static CallActiveFragment newInstance(int lineID) {
        // Builds the subclass CallActiveFragment; because the line ID goes in the arguments
        // bundle, it survives the fragment being recreated by the system.
        CallActiveFragment fragment = new CallActiveFragment();

        // Supply the line ID as an argument.
        Bundle args = new Bundle();
        args.putInt(KeyLineID, lineID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports one screen view to the analytics tracker each time the fragment is created.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: Call");
        mTracker.setScreenName("Call Active Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Required so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        // Keep the screen on during the call.
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A recreated fragment takes the line ID from its saved state and keeps mStartTime at 0;
        // only a fresh fragment stamps the start time with the current clock.
        if (savedInstanceState != null) {
            mLineID = savedInstanceState.getInt(KeyLineID);
        } else {
            mLineID = getArguments().getInt(KeyLineID);
            mStartTime = Calendar.getInstance().getTimeInMillis();
        }

        // we want to receive all call messages
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate so the fragment stays bound to the same line after
        // recreation.
        outState.putInt(KeyLineID, mLineID);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the timer starts so setCallerInfo can load the service's real start time
        // first.
        updateUI();
        // A delay of 0 runs the first tick on the next message-loop pass; the runnable then
        // reschedules itself every 1000 ms.
        callTimerHandler.postDelayed(callTimerThread, 0);
        enableProximityDimmer();
        // Keep the screen on during the call.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this the self-rescheduling timer would keep posting and updating the view after
        // the fragment is paused.
        callTimerHandler.removeCallbacks(callTimerThread);
        disableProximityDimmer();
        // allow the screen to time out again
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with register in onCreate so events stop reaching this fragment once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // onPrepareOptionsMenu later shows or hides items 0 and 1 of this menu by position.
        inflater.inflate(R.menu.call, menu);
    }

    /**
     * Creates the call screen view and wires up its buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view below is looked up by ID; the null checks further down let a layout leave out
        // any optional button.
        final View accountView = inflater.inflate(R.layout.call_layout, container, false);
        currentView = accountView;
        contactHeader = (TextView) accountView.findViewById(R.id.call_incoming_outgoing_id);
        additionalInfo = (TextView) accountView.findViewById(R.id.call_incoming_outgoing_indicator);

        endCallButton = (FloatingActionButton) accountView.findViewById(R.id.call_bottom_left_button);
        switchCallButton = (FloatingActionButton) accountView.findViewById(R.id.call_bottom_right_button);
        rightButtonLayout = (RelativeLayout) accountView.findViewById(R.id.call_bottom_right_layout);

        optionButtonLayout = (LinearLayout) accountView.findViewById(R.id.call_option_button_layout);
        muteToggleButton = (ToggleButton) accountView.findViewById(R.id.call_option_button_mute);
        holdToggleButton = (ToggleButton) accountView.findViewById(R.id.call_option_button_hold);
        addCallButton = (Button) accountView.findViewById(R.id.call_option_button_add);
        mergeCallButton = (Button) accountView.findViewById(R.id.call_option_button_merge);
        keypadButton = (Button) accountView.findViewById(R.id.call_option_button_keypad);
        transferButton = (Button) accountView.findViewById(R.id.call_option_button_transfer);
        final Context context = getActivity();
        speakerToggleButton = (ToggleButton) accountView.findViewById(R.id.call_option_button_speaker);
        allAudioToggleButton = (ToggleButton) accountView.findViewById(R.id.all_audio_test);
        // A click on this toggle first flips its checked state, which fires onCheckedChanged and
        // reposts the current output mode, and then opens the audio popup.
        allAudioToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu pum = new PopupMenu(context, accountView.findViewById(R.id.all_audio_test));
                pum.inflate(R.menu.call_audio_menu);
                pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Maps the chosen popup item to a mode through onClickAudioMenu and
                        // changeAudioType.
                        onClickAudioMenu(item.getItemId());
                        return true;
                    }
                });
                pum.show();
            }
        });
        switchPhoneButton = (Button) accountView.findViewById(R.id.call_option_button_switch_phone);
        mergeSplitToggleButton = (ToggleButton) accountView.findViewById(R.id.call_option_button_merge_split);

        moreButton = (Button) accountView.findViewById(R.id.call_option_button_more);
        contactsButton = (Button) accountView.findViewById(R.id.call_option_button_contacts);
        otherCallLayout = (LinearLayout) accountView.findViewById(R.id.call_on_other_line_layout);
        otherCallTextView = (TextView) accountView.findViewById(R.id.call_on_other_line);
        contactHeader.setMovementMethod(new ScrollingMovementMethod());
        // Holds until the first timer tick overwrites it with the elapsed time.
        additionalInfo.setText(R.string.call_incoming);
        endCallButton.setImageResource(R.drawable.ic_call_end_white_36dp);


        if (optionButtonLayout != null) {
            optionButtonLayout.setVisibility(View.VISIBLE);
        }

        if (muteToggleButton != null) {
            muteToggleButton.setOnCheckedChangeListener(this);
        }

        if (holdToggleButton != null) {
            holdToggleButton.setOnCheckedChangeListener(this);
        }

        if (speakerToggleButton != null) {
            speakerToggleButton.setOnCheckedChangeListener(this);
        }

        // For one device model string, two clicks toggle the speaker on and back off, which posts
        // a Speaker and then a Handset output event through onCheckedChanged; the listener set
        // just above must be in place for both clicks to reach it.
        if (User.getDevice().equalsIgnoreCase("LGE Nexus 5X")) {
            if (speakerToggleButton.getVisibility() == View.VISIBLE) {
                speakerToggleButton.performClick();
                speakerToggleButton.performClick();
            }
        }

        if (allAudioToggleButton != null) {
            allAudioToggleButton.setOnCheckedChangeListener(this);
        }

        if (addCallButton != null) {
            addCallButton.setOnClickListener(this);
        }

        if (mergeCallButton != null) {
            mergeCallButton.setOnClickListener(this);
        }

        if (keypadButton != null) {
            keypadButton.setOnClickListener(this);
        }

        if (transferButton != null) {
            transferButton.setOnClickListener(this);
        }

        if (switchPhoneButton != null) {
            switchPhoneButton.setOnClickListener(this);
        }

        if (mergeSplitToggleButton != null) {
            mergeSplitToggleButton.setOnClickListener(this);
        }

        if (moreButton != null) {
            moreButton.setOnClickListener(this);
        }

        if (contactsButton != null) {
            contactsButton.setOnClickListener(this);
        }

        // Runs after the listeners are set because changeAudioType toggles the audio button, and
        // that toggle must reach onCheckedChanged to post the output event.
        enableBluetoothButton();
        if (endCallButton != null) {
            endCallButton.setOnClickListener(this);
        }

        if (endCallButton != null) {
            endCallButton.setOnLongClickListener(hangupButtonLongClick);
        }

        // Fills in the header, hold, mute and transfer state straight away; if the service is not
        // connected yet, the ServiceConnectedEvent handler repeats this.
        updateUI();

        return accountView;
    }

    /**
     * Each action is posted as an EventBus event or opens a dialog; nothing here talks to the call
     * service directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A normal hangup clears the transfer, recording and switch flags, then waits for the
            // service to end the fragment, unlike the long press, which closes it at once.
            case R.id.call_bottom_left_button:
                Log.e(TAG, "assistTransfer = false");
                assistTransfer = false;
                callRecording = false;
                hasSwitched = false;
                EventBus.getDefault().post(new CallHangupUIEvent(mLineID));
                break;
            case R.id.call_bottom_right_button:
            // The swap button and the other-call strip both ask to switch to the line returned by
            // AndroidSoftphone.otherLine for this line.
            case R.id.call_on_other_line_layout:
                EventBus.getDefault().post(new CallSwitchLinesUIEvent(AndroidSoftphone.otherLine(mLineID)));
                break;

            case R.id.call_option_button_add:
                addCall();
                break;

            case R.id.call_option_button_merge:
                mergeCall();
                break;

            case R.id.call_option_button_merge_split:
                splitCall();
                break;

            case R.id.call_option_button_keypad:
                // Show the dial pad
                mKeypadEnabled = true;
                // The event carries the flag so the activity can show the keypad for this line.
                EventBus.getDefault().post(new CallKeypadUIEvent(mLineID, mKeypadEnabled));
                break;
            case R.id.call_option_button_transfer:
                // While an assisted transfer is pending, the same button completes it instead of
                // offering the transfer menu again.
                if (!assistTransfer) showTransferMenu();
                else completeAssistedTransfer();
                break;
            case R.id.call_option_button_switch_phone:
                switchPhone();
                break;
            case R.id.call_option_button_more:
                showMoreMenu();
                break;
            case R.id.call_option_button_contacts:
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Call").setAction("Contacts Clicked").build());
                showContacts();
                break;

        }
    }



    /**
     * Mute and hold post the new checked state directly; the two audio controls post an output
     * mode instead.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.call_option_button_mute:
                EventBus.getDefault().post(new CallMuteUIEvent(mLineID, isChecked));
                break;
            case R.id.call_option_button_hold:
                EventBus.getDefault().post(new CallHoldUIEvent(mLineID, isChecked));
                break;
            case R.id.call_option_button_speaker:
                // A direct speaker choice always drops Bluetooth, so Speaker or Handset follows
                // isChecked alone.
                speaker = isChecked;
                bluetooth = false;
                if (isChecked) {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService.AudioOutputModes.Speaker));
                } else {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService.AudioOutputModes.Handset));
                }
                break;
            // isChecked is ignored; the toggle only acts as a trigger, and the posted mode comes
            // from the flags changeAudioType set just before toggling, e.g. changeAudioType(2)
            // sets speaker and toggles, and this case then posts Speaker.
            case R.id.all_audio_test:
                if (bluetooth) {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService.AudioOutputModes.Bluetooth));
                    speaker = false;
                } else if (speaker) {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService.AudioOutputModes.Speaker));
                    bluetooth = false;
                } else {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService.AudioOutputModes.Handset));
                    speaker = false;
                    bluetooth = false;
                }
                break;
        }
    }

    /**
     * Allows the activity to disable certain menu items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The getService call is kept only for its exception, which skips the menu changes when
        // the service is not connected.
        try {
            ((CallActivity) getActivity()).getService();

            int linesInUse = IVService.getInstavoipMgr().linesInUseCount();

            // Item 0 shows only when exactly two lines are in use; item 1 shows whenever transfers
            // are allowed.
            menu.getItem(0).setVisible((linesInUse == 2) && mAllowTransfers);

            menu.getItem(1).setVisible(mAllowTransfers);
        }
        catch (IVServiceNotConnectedException ex) {
            AppLog.e(TAG, "Service not connected while preparing Options menu in CallActiveFragment");
        }
    }

    /**
     * Convenience method to enable the screen dimming when a call is present.
     */
    public void enableProximityDimmer() {
        if (getActivity() != null) {
            // Auto-dimming is on unless the preference has been set to false.
            boolean useProximity = PreferenceManager.getDefaultSharedPreferences(
                    getActivity())
                    .getBoolean("autodim.enable", true);

            if (useProximity) {
                powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                // Below API 21 no proximity wake lock is taken, so the screen does not blank
                // during calls.
                if (Build.VERSION.SDK_INT >= 21) {

                    // The lock is created once and reused across resume and pause cycles.
                    if (mProximityWakeLock == null) {
                        mProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
                                , TAG);
                    }
                    // Wake locks count references by default, so acquiring twice would need two
                    // releases; the isHeld check keeps it at one.
                    if (!mProximityWakeLock.isHeld()) {
                        mProximityWakeLock.acquire();
                    }
                }
            }
        }
    }

    @TargetApi(21)
    private void disableProximityDimmer() {
        // Mirrors the API check in enableProximityDimmer, so there is nothing to release on older
        // devices or before the first acquire.
        if (Build.VERSION.SDK_INT >= 21 && mProximityWakeLock != null) {
            if (mProximityWakeLock.isHeld()) {
                try {
                    // The screen stays off until the sensor no longer reports an object nearby.
                    mProximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Builds the header from every participant on this line, one per line of text, and refreshes
     * the start time the timer uses.
     */
    protected void setCallerInfo(IVService service) {
        StringBuffer sb = new StringBuffer();

        ArrayList<String> pList = IVService.getInstavoipMgr().getAllParticipantStrings(mLineID);
        for (int i = 0; i < pList.size(); i++) {
            // Only look up contact names for small calls and contact lists
            if (pList.size() <= 3 && ServerContact.serverContacts.size() < 500) {
                // Example: with two participants where only the first matches a server contact,
                // the header reads that contact's whole name, a newline, then the second
                // participant string unchanged.
                ServerContact serverContact = ServerContact.getContactForNumber(pList.get(i));
                if (serverContact == null) {
                    sb.append(pList.get(i));
                } else {
                    sb.append(serverContact.getWholeName());
                }
            } else {
                sb.append(pList.get(i));
            }
            // The separator goes only between entries, so there is no trailing newline.
            if ((i + 1) < pList.size()) {
                sb.append("\n");
            }
        }
        mContactInfo = sb.toString();

        mStartTime = IVService.getInstavoipMgr().getCallStartTime(mLineID);
        // A start time of 0 from the service falls back to now, so the timer counts from this
        // refresh.
        if (mStartTime == 0) {
            mStartTime = Calendar.getInstance().getTimeInMillis();
        }
        contactHeader.setText(mContactInfo);
    }

    /**
     * Called with true when two lines are in use, which swaps the add button for merge and shows
     * the swap button; with one line, add returns and may be disabled at the participant cap.
     */
    private void toggleSwitchCallButton(boolean visible) {
        if (switchCallButton != null && addCallButton != null && mergeCallButton != null) {
            if (visible) {
                // The right-hand layout is hidden in both branches.
                rightButtonLayout.setVisibility(View.GONE);
                switchCallButton.setVisibility(View.VISIBLE);
                switchCallButton.setImageResource(R.drawable.ic_swap_calls_white_36dp);
                switchCallButton.setOnClickListener(this);
                otherCallLayout.setOnClickListener(this);
                addCallButton.setVisibility(View.GONE);
                mergeCallButton.setVisibility(View.VISIBLE);
                addCallButton.setEnabled(true);
                contactsButton.setEnabled(true);
                switchPhoneButton.setEnabled(true);
                addCallButton.setAlpha(1f);
                contactsButton.setAlpha(1f);
                switchPhoneButton.setAlpha(1f);
            } else {
                rightButtonLayout.setVisibility(View.GONE);
                switchCallButton.setVisibility(View.GONE);
                switchCallButton.setOnClickListener(null);
                addCallButton.setVisibility(View.VISIBLE);
                mergeCallButton.setVisibility(View.GONE);
                addCallButton.setEnabled(true);
                contactsButton.setEnabled(true);
                switchPhoneButton.setEnabled(true);
                addCallButton.setAlpha(1f);
                contactsButton.setAlpha(1f);
                switchPhoneButton.setAlpha(1f);
                try {
                    // At or above MAX_PARTICIPANTS, add, contacts and switch-phone are disabled
                    // and dimmed to half opacity; if the count cannot be read, the exception is
                    // only logged and the buttons stay enabled.
                    if (IVService.getInstavoipMgr().totalParticipants() >= InstavoipManager.MAX_PARTICIPANTS) {
                        addCallButton.setEnabled(false);
                        contactsButton.setEnabled(false);
                        switchPhoneButton.setEnabled(false);
                        addCallButton.setAlpha(0.5f);
                        contactsButton.setAlpha(0.5f);
                        switchPhoneButton.setAlpha(0.5f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Offers assisted or blind transfer, in that adapter order, which matches the positions
     * transferClicked switches on.
     */
    private void showTransferMenu() {
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
        aa.add(getString(R.string.assisted_transfer));
        aa.add(getString(R.string.blind_transfer));

        try {
            ((CallActivity) getActivity()).getService();
            // When the foreground line already has more than one participant, the menu is skipped
            // and the assisted path runs directly; any exception here falls through to showing the
            // menu.
            if (IVService.getInstavoipMgr().getParticipantCount(IVService.getInstavoipMgr().getForegroundLineID()) > 1) {
                transferClicked(0);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Anchored to the bottom bar, full width, and modal so touches outside dismiss it rather
        // than reaching the call screen.
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        TextView tv = (TextView) View.inflate(getActivity(), android.R.layout.select_dialog_item, null);
        tv.setText("Transfer via");
        tv.setTextColor(getResources().getColor(R.color.DarkGray));
        popup.setPromptView(tv);
        popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
        popup.setAdapter(aa);
        popup.setAnchorView(getView().findViewById(R.id.call_layout_bottom_view));
        popup.setWidth(ListPopupWindow.MATCH_PARENT);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                transferClicked(position);
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Clears the pending flag before posting, so the next redraw shows the plain transfer label
     * again.
     */
    private void completeAssistedTransfer() {
        Log.e(TAG, "assistTransfer TransferNumber, line " + mLineID + " to " + AndroidSoftphone.otherLine(mLineID));
        assistTransfer = false;
        EventBus.getDefault().post(new CallTransferUIEvent(mLineID, AndroidSoftphone.otherLine(mLineID)));
        // The failure toast appears only if transferFailed is already true when this check runs.
        if (transferFailed) {
            Toast toast = Toast.makeText(getContext(), R.string.transfer_failed, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            transferFailed = false;
        }
    }

    /**
     * Position 0 is assisted and 1 is blind; any other value does nothing.
     */
    private void transferClicked(int position) {
        switch (position) {
            case 0:
                //assisted
                int linesInUse;
                int participantCount = 0;
                try {
                    ((CallActivity) getActivity()).getService();
                    linesInUse = IVService.getInstavoipMgr().linesInUseCount();

                    participantCount = IVService.getInstavoipMgr().getParticipantCount(IVService.getInstavoipMgr().getForegroundLineID());
                } catch (IVServiceNotConnectedException e) {
                    // If the service is not connected, two lines are assumed, so the transfer
                    // event is posted straight away.
                    linesInUse = 2;
                    e.printStackTrace();
                }

                // With both lines up, the call on this line is transferred to the other line
                // immediately.
                if (linesInUse == 2) {
                    EventBus.getDefault().post(new CallTransferUIEvent(mLineID, AndroidSoftphone.otherLine(mLineID)));
                    if (transferFailed) {
                        Toast toast = Toast.makeText(getContext(), R.string.transfer_failed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        transferFailed = false;
                    }
                } else {
                    Log.e(TAG, "assistTransfer = true");
                    // With one line, the flag is set and an add-call click is simulated to open
                    // the dialer; once the second line is up, updateAssistedTransferUI relabels
                    // the button to complete the transfer.
                    assistTransfer = true;
                    addCallButton.performClick();
                }

                break;
            case 1:
                //blind
                Intent intent = new Intent(getActivity(), MainActivityTabbed.class);
                intent.putExtra("com.govoip1.MainActivity.KeyExtraAddOrTransferCall", true);
                intent.putExtra("com.govoip1.MainActivity.KeyExtraTransferCall", true);
                intent.putExtra("com.govoip1.MainActivity.KeyExtraTransferLineID", mLineID);
                startActivity(intent);
                break;
        }
    }

    /**
     * The second entry's label follows callRecording, so it reads as stop while a recording is
     * believed to be active.
     */
    private void showMoreMenu() {
        String recording;
        if (callRecording) {
            recording = getString(R.string.record_end); //end recording
        } else {
            recording = getString(R.string.record_start); //start recording
        }

        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
        aa.add(getString(R.string.hide_call));
        aa.add(recording);

        //popup
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        TextView tv = (TextView) View.inflate(getActivity(), android.R.layout.select_dialog_item, null);
        tv.setText(getString(R.string.more_options));
        tv.setTextColor(getResources().getColor(R.color.DarkGray));
        popup.setPromptView(tv);
        popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
        popup.setAdapter(aa);
        popup.setAnchorView(getView().findViewById(R.id.call_layout_bottom_view));
        popup.setWidth(ListPopupWindow.MATCH_PARENT);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    // Position 0 hides the call screen by sending the activity a back press while
                    // the call goes on.
                    case 0:
                        getActivity().onBackPressed();
                        popup.dismiss();
                        break;
                    case 1:
                        popup.dismiss();
                        recordCall();
                        break;
                    case 2:
                        popup.dismiss();
                        switchPhone();
                        break;
                }
            }
        });
        popup.show();
    }

    /**
     * Shows a non-cancelable progress dialog, sends the record on or off requests on a background
     * thread, and settles the UI from the result on the UI thread.
     */
    private void recordCall() {
        final boolean startingRecording;
        String startRecordingMessage;
        if (!callRecording) {
            startingRecording = true;
            startRecordingMessage = getString(R.string.enabling_recording_pd);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Call")
                    .setAction("Recording Call").build());
        } else {
            startingRecording = false;
            startRecordingMessage = getString(R.string.disabling_recording_pd);
        }

        pd = new ProgressDialog(getActivity());
        pd.setMessage(startRecordingMessage);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        final boolean enabling = startingRecording;
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            boolean errored;

            @Override
            public void run() {
                String user = User.getExtension();
                String domain = User.getDomain();
                String object = "call";
                String action = "read";
                // The read request filters by the user's extension, domain and an address built
                // from both; its result lists the calls whose IDs are then sent with the record
                // action.
                String aor = "sip:" + user + "m@" + domain;
                String addl = "user=" + user + "&domain=" + domain + "&aor=" + aor;
                // get my current call's orig_callid
                JSONArray myCalls = SNAPApplication.getApiData(object, action, addl);
                // A null response counts as an error, so the UI callback reverts callRecording and
                // shows the error toast.
                if (myCalls != null) {
                    try {
                        // Sends record_on or record_off for every call the read returned. An empty
                        // array sends nothing and still counts as success. A JSONException stops
                        // the loop and sets errored.
                        for (int i = 0; i < myCalls.length(); i++) {
                            JSONObject currentCall = myCalls.getJSONObject(i);
                            if (enabling) {
                                action = "record_on";
                            } else {
                                action = "record_off";
                            }
                            // A call object without orig_callid throws JSONException, which
                            // abandons the remaining calls and marks the run as errored.
                            String callId = currentCall.getString("orig_callid");
                            String additional = "uid=" + user + "@" + domain + "&callid=" + callId;
                            SNAPApplication.getApiData(object, action, additional);
                        }
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                        errored = true;
                    }
                } else {
                    errored = true;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Dismissing a dialog whose activity is finishing is skipped; the
                        // detached-fragment check below then stops any further UI work.
                        if (!activity.isFinishing()) {
                            pd.dismiss();
                        }
                        if (getActivity() == null) {
                            return;
                        }
                        // Example: starting a recording flips callRecording from false to true up
                        // front; on success the record image becomes visible, and on failure the
                        // flag returns to false and a toast appears.
                        if (!errored) {
                            if (!callRecording) {
                                ((CallActivity) getActivity()).findViewById(R.id.callbar_record_image).setVisibility(View.INVISIBLE);
                            } else {
                                ((CallActivity) getActivity()).findViewById(R.id.callbar_record_image).setVisibility(View.VISIBLE);
                            }
                        } else {
                            callRecording = !callRecording;
                            Toast.makeText(getActivity(), getString(R.string.error_recording), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();

        // The flag flips here on the UI thread, before the background request finishes, so the
        // record-image check in the callback already sees the new value. A failed request flips
        // it back.
        callRecording = !callRecording;
    }

    /**
     * Refreshes the call screen from the current service state.
     */
    protected void updateUI() {
        // Each step reads the service's shared manager; the first disconnected-service exception
        // skips every remaining step, leaving the view as it was.
        try {
            int linesInUse = IVService.getInstavoipMgr().linesInUseCount();
            if (linesInUse == 2) {
                // The strip shows only the first participant string of the other line, even when
                // it holds a conference.
                otherCallLayout.setVisibility(View.VISIBLE);

                otherCallTextView.setText(IVService.getInstavoipMgr().getAllParticipantStrings(AndroidSoftphone.otherLine(mLineID)).get(0));
            } else {
                otherCallLayout.setVisibility(View.GONE);
            }

            // getService is also what throws when the service is not connected, so everything
            // after this line needs a connected service.
            IVService service = ((CallActivity) getActivity()).getService();
            toggleSwitchCallButton((linesInUse == 2));
            updateAssistedTransferUI(service);

            // set the contact info fields, case it's changed/initial.
            setCallerInfo(service);

            if (holdToggleButton != null) {
                // Hold reflects the foreground line and mute the analog channel, neither
                // specifically this fragment's line; setChecked fires onCheckedChanged when the
                // state changes, which reposts the hold or mute event.
                holdToggleButton.setChecked(IVService.getInstavoipMgr().isForegroundLineOnHold());
            }

            if (muteToggleButton != null) {
                muteToggleButton.setChecked(IVService.getInstavoipMgr().isAnalogChannelMuted());
            }

            // Only synced while the plain speaker toggle is shown; a change posts a Speaker or
            // Handset output event through onCheckedChanged.
            if (speakerToggleButton != null && speakerToggleButton.getVisibility() == View.VISIBLE) {
                speakerToggleButton.setChecked(service.isSpeakerModeOn());
            }
            if (transferButton != null) {
                updateAssistedTransferUI(service);
            }
        } catch (IVServiceNotConnectedException ex) {
            AppLog.d(TAG, "Service not connected updating UI");
        }
    }

    /**
     * Four cases in order: a conference on the foreground line disables the button; two lines
     * without an assisted transfer disable it; two lines with one pending enable it as
     * complete-transfer; anything else enables the plain transfer label.
     */
    protected void updateAssistedTransferUI(IVService service) {
        if (IVService.getInstavoipMgr().getParticipantCount(IVService.getInstavoipMgr().getForegroundLineID()) > 1) {
            Log.d(TAG, "tra3");
            transferButton.setText(R.string.transfer);
            transferButton.setEnabled(false);
            transferButton.setAlpha(0.5f);
        } else if (IVService.getInstavoipMgr().linesInUseCount() == 2 && !assistTransfer) {
            Log.d(TAG, "tra1");
            transferButton.setText(R.string.transfer);
            transferButton.setEnabled(false);
            transferButton.setAlpha(0.5f);
        } else if (IVService.getInstavoipMgr().linesInUseCount() == 2 && assistTransfer) {
            Log.d(TAG, "tra2");
            transferButton.setText(R.string.complete_transfer);
            transferButton.setEnabled(true);
            transferButton.setAlpha(1f);
        } else {
            Log.d(TAG, "tra4");
            transferButton.setText(R.string.transfer);
            transferButton.setEnabled(true);
            transferButton.setAlpha(1f);
        }
    }

    /**
     * The call status has changed; update the view.
     *
     * @param cse EventBus UIMessage
     */
    public void onEventMainThread(CallStatusEvent cse) {
        // Every call status change redraws the whole screen rather than a single field.
        updateUI();
    }

    /**
     * The foreground line has changed; update the view.
     *
     * @param event EventBus UIMessage.
     */
    public void onEventMainThread(ForegroundLineChangeEvent event) {
        Log.e(TAG, "SMA-570 CAFB FLCE");
        try {
            ((CallActivity) getActivity()).getService();
            // Called with false for both arguments before redrawing; any failure, including a
            // disconnected service, is only logged and the redraw still runs.
            IVService.getInstavoipMgr().holdForegroundLine(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUI();
    }


    /**
     * The service state has changed; update the view.
     *
     * @param event
     */
    public void onEventMainThread(ServiceConnectedEvent event) {
        // Lets the first full redraw happen once the service connects, after earlier attempts
        // threw IVServiceNotConnectedException.
        updateUI();
    }

    /**
     * Merge multiple lines into a conference.
     */
    private void mergeCall() {
        // Clears any pending assisted transfer so the transfer button returns to its normal label
        // on the next redraw.
        assistTransfer = false;
        EventBus.getDefault().post(new CallMergeCallUIEvent(mLineID, AndroidSoftphone.otherLine(mLineID)));
    }

    private void splitCall() {
        // Pairs this line with the other line, the same way the merge event does.
        EventBus.getDefault().post(new CallSplitCallUIEvent(mLineID, AndroidSoftphone.otherLine(mLineID)));
    }

    private void addCall() {
        Intent intent = new Intent(getActivity(), MainActivityTabbed.class);
        // Reorder-to-front brings an existing main screen forward instead of starting a new copy,
        // and the extra marks it as adding a call.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.govoip1.MainActivity.KeyExtraAddOrTransferCall", true);
        startActivity(intent);
    }

    /**
     * Set once a switch request is sent; switchPhone then does nothing until a hangup resets it.
     */
    private boolean hasSwitched = false;

    /**
     * Holds the shortened display labels; switchCallEntries keeps the full entries at the same
     * positions for the request.
     */
    ArrayAdapter<String> switchCallAdapter;

    @SuppressWarnings("deprecation")
    private void switchPhone() {

        // Builds the device list after a background lookup and shows a picker, or a no-devices
        // dialog when nothing qualifies.
        if (!hasSwitched) {
            switchCallAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
            final ArrayList<String> switchCallEntries = new ArrayList<String>();
            final Activity activity = getActivity();

            pd = new ProgressDialog(getActivity());
            pd.setMessage(getActivity().getString(R.string.locating_phones_pd));
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String user = User.getExtension();
                    String domain = User.getDomain();
                    String object = "device";
                    String action = "read";
                    String addl = "mode=registered_endpoint&noNDP=yes&&user=" + user + "&domain=" + domain;

                    // The endpoint list is fetched only while this field is null;
                    // switchCallFinished stores its own response in the same field.
                    if (m_otherPhones == null) {
                        m_otherPhones = SNAPApplication.getApiData(object, action, addl);
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!activity.isFinishing()) {
                                pd.dismiss();
                            }
                            if (getActivity() == null) {
                                return;
                            }
                            TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            // When the SIM reports no number, this device is left out of the list.
                            String mPhoneNumber = tMgr.getLine1Number();
                            if (mPhoneNumber != null) {
                                switchCallAdapter.add(FormatPhoneNumber.format(mPhoneNumber) + " | " + Build.MODEL);
                                switchCallEntries.add(FormatPhoneNumber.format(mPhoneNumber) + " | " + Build.MODEL);
                            }

                            if (m_otherPhones != null) {
                                if (m_otherPhones.length() > 0) {
                                    for (int i = 0; i < m_otherPhones.length(); i++) {
                                        try {
                                            JSONObject object = m_otherPhones.getJSONObject(i);
                                            String userAgent = object.getString("user_agent");
                                            // The device ID is the address with the sip prefix,
                                            // the user's domain and the at sign removed.
                                            String str = object.getString("aor");
                                            str = str.replace("sip:", "");
                                            str = str.replace(User.getDomain(), "");
                                            str = str.replace("@", "");
                                            String deviceId = str;
                                            // Example: a 20-character ID is shown as its first 17
                                            // characters plus three dots, and the user agent is
                                            // shortened the same way.
                                            if (str.length() > 18) {
                                                str = str.substring(0, 17) + "...";
                                            }
                                            if (userAgent.length() > 18) {
                                                userAgent = userAgent.substring(0, 17) + "...";
                                            }
                                            // Skip this phone's own mobile endpoint (extension + "m") and data, screen and conference endpoints
                                            if (!(User.getExtension() + "m").equals(str) && !str.contains("data") && !str.contains("screen") && !str.contains("conference")) {
                                                // The display list gets the shortened ID while the
                                                // entry list keeps the full ID, so the chosen
                                                // position maps to the untruncated device.
                                                switchCallAdapter.add(str + " | " + userAgent);
                                                switchCallEntries.add(deviceId + " | " + userAgent);
                                            }

                                        } catch (JSONException jse) {
                                            // A malformed entry is logged and skipped, and the
                                            // loop goes on with the rest.
                                            Log.e(TAG, "JSONException in SwitchPhone!");
                                            jse.printStackTrace();
                                        } catch (Exception e) {
                                            Log.e(TAG, "Unhandled Exception in SwitchPhone!");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            View convertView = inflater.inflate(R.layout.list_unstyled, null);

                            ListView lv = (ListView) convertView.findViewById(R.id.listView1);
                            lv.setAdapter(switchCallAdapter);
                            // A count of zero means neither this device's number nor any
                            // qualifying endpoint was found.
                            if (switchCallAdapter.getCount() != 0) {
                                String title = getString(R.string.switch_call_from) + " " + getString(R.string.app_name) + " " + getString(R.string.to_which_number);
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle(title);
                                alertDialogBuilder.setCancelable(true);
                                alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                alertDialogBuilder.setView(convertView);
                                final AlertDialog alertDialog = alertDialogBuilder.create();
                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Uses the entry list, not the adapter text, so
                                        // switchCallFinished gets the untruncated device ID.
                                        switchCallFinished(switchCallEntries.get(position));
                                        alertDialog.cancel();

                                    }
                                });

                                alertDialog.show();

                            } else {
                                String title = getString(R.string.no_devices_message);
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle(title);
                                alertDialogBuilder.setCancelable(true);
                                alertDialogBuilder.setNegativeButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        }
                    });
                }
            }).start();

        }
    }

    /**
     * Marks the call as switched before sending, so switchPhone is blocked even if the request
     * fails.
     */
    private void switchCallFinished(final String which) {
        Toast.makeText(getActivity(), "Call Switched to " + which, Toast.LENGTH_SHORT).show();
        hasSwitched = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Random rand = new Random();

                String user = User.getExtension();
                String domain = User.getDomain();

                String object = "call";
                String action = "call";
                // Keeps the text before the separator and removes every run of characters other
                // than hyphen, question mark, digits and lowercase letters; for example "Dev 101x
                // | agent" becomes "ev101x".
                String newDevice = which.substring(0, which.indexOf(" |")).replaceAll("[^-?0-9a-z]+", "");
                // Adds a non-negative random number to the domain-based prefix so each request
                // gets its own call ID.
                String callid = "switchPhone_" + domain + "_" + Math.abs(rand.nextInt(Integer.MAX_VALUE));
                // Asks the API to originate a call from the chosen device to a fixed destination
                // address at the user's domain.
                String addl = "callid=" + callid + "&uid=" + user + "@" + domain + "&origination=" + newDevice + "&destination=sip:MoveMyCall@" + domain;
                m_otherPhones = SNAPApplication.getApiData(object, action, addl);
            }
        }).start();
    }

    private JSONArray m_otherPhones;


    /**
     * Static and shared with contactClicked, which reads items by position, so showContacts must
     * have built it first.
     */
    private static CallAutocompleteAdapter contactAdapter;

    public void showContacts() {
        try {
            // Server contacts come first and phone contacts after them in one list.
            ArrayList<Contact> data = new ArrayList<>(ServerContact.serverContacts);
            data.addAll(PhoneContact.myPhoneContacts);

            contactAdapter = new CallAutocompleteAdapter(getActivity(), data);
            // Filtering with an empty string makes the adapter publish its full list before the
            // dialog opens.
            contactAdapter.getFilter().filter("");

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
            builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builderSingle.setAdapter(contactAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    contactClicked(which);
                }
            });

            // Any exception while building the dialog is only logged, and no dialog is shown.
            builderSingle.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The user has clicked on a contact to place a call to; handle appropriately depending on the data present.
     *
     * @param position
     */
    public void contactClicked(int position) {
        // Numbers are gathered in the order extension, work, home, cell, skipping empty strings.
        Contact temp = contactAdapter.getItem(position);

        ArrayList<AutocompleteDialogNumber> numbers = new ArrayList<>();
        if (!"".equals(temp.getExtension())) {
            numbers.add(new AutocompleteDialogNumber(temp.getExtension(), getResources().getDrawable(R.drawable.ic_work_black_24dp)));
        }
        if (!"".equals(temp.getWorkNumber())) {
            numbers.add(new AutocompleteDialogNumber(temp.getWorkNumber(), getResources().getDrawable(R.drawable.ic_work_black_24dp)));
        }
        if (!"".equals(temp.getHomeNumber())) {
            numbers.add(new AutocompleteDialogNumber(temp.getHomeNumber(), getResources().getDrawable(R.drawable.ic_home_black_24dp)));
        }
        if (!"".equals(temp.getCellNumber())) {
            numbers.add(new AutocompleteDialogNumber(temp.getCellNumber(), getResources().getDrawable(R.drawable.ic_call_black_24dp)));
        }
        // With several numbers a chooser opens; with exactly one it is dialed at once; with none
        // nothing happens.
        if (numbers.size() > 1) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setTitle(R.string.autocomplete_dialog_title);
            dialog.setContentView(R.layout.dialog_call_autocomplete);
            ListView lv = (ListView) dialog.findViewById(R.id.lv);
            AutocompleteNumberAdapter adapter = new AutocompleteNumberAdapter(getActivity(), numbers);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    AutocompleteDialogNumber temp = (AutocompleteDialogNumber) parent.getItemAtPosition(position);
                    String number = temp.getNumber();
                    // A call is placed only when SNAPApplication.ableToPlaceCall allows it; the
                    // chooser closes either way.
                    if (SNAPApplication.ableToPlaceCall(getActivity())) {
                        callNumber(number);
                    }
                    dialog.dismiss();

                }
            });
            dialog.setCancelable(true);
            dialog.show();
        } else if (numbers.size() == 1) {
            String number = numbers.get(0).getNumber();
            if (SNAPApplication.ableToPlaceCall(getActivity())) {
                callNumber(number);
            }
        }
    }

    /**
     * Utility method to place a call to a number.
     *
     * @param number Number to call.
     */
    private void callNumber(String number) {
        // A pending participant-limit message is shown before the new call request is posted.
        checkMaxParticipantsError();
        rightButtonLayout.setVisibility(View.GONE);
        AppLog.d(TAG, "UI event to place call to number: " + number);
        EventBus.getDefault().post(new PlaceCallUIEvent(number));
    }

    private void checkMaxParticipantsError() {
        // One-shot flag: it is cleared before the toast so each limit message shows only once.
        if (AndroidSoftphone.showParticipantListFullMessage) {
            AndroidSoftphone.showParticipantListFullMessage = false;

            String messageTitle = getString(R.string.call_failed_too_many_calls);

            Toast.makeText(getContext(), messageTitle, Toast.LENGTH_LONG).show();
        }
    }
    private Runnable callTimerThread = new Runnable() {

        @Override
        public void run() {
            // Example: 3,725,000 ms elapsed gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
            // seconds, shown as 01:02:05; hours are not wrapped.
            long elapsedTime = Calendar.getInstance().getTimeInMillis() - mStartTime;

            long hours = TimeUnit.MILLISECONDS.toHours(elapsedTime);

            long mins = TimeUnit.MILLISECONDS.toMinutes(elapsedTime) % 60;

            long secs = TimeUnit.MILLISECONDS.toSeconds(elapsedTime) % 60;
            additionalInfo.setText(String.format("%02d:%02d:%02d", hours, mins, secs));
            // Reschedules itself; onPause removes the pending run to stop the loop.
            callTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Recurses into nested groups, changing every descendant but not the group passed in.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float distanceInCentimeter = event.values[0];
            // Only a reading of exactly 0 counts as near, which dims the screen to 0.005
            // brightness and disables all call controls so a cheek cannot press them.
            if (distanceInCentimeter == 0) {
                params.screenBrightness = 0.005f;
                getActivity().getWindow().setAttributes(params);
                enableDisableViewGroup((ViewGroup) currentView, false);
                AppLog.d(TAG, "Proximity Sensor detecting object close to speaker");
            } else {
                // -1 hands brightness back to the system setting, and the controls are enabled
                // again.
                params.screenBrightness = -1;
                getActivity().getWindow().setAttributes(params);
                enableDisableViewGroup((ViewGroup) currentView, true);
                AppLog.d(TAG, "Proximity Sensor not detecting object");
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    protected void enableBluetoothButton() {
        // Needs API 11 or higher and an enabled Bluetooth adapter; otherwise only the plain
        // speaker toggle is shown.
        if (android.os.Build.VERSION.SDK_INT >= 11 && BluetoothHeadsetUtils.isBluetoothAdapterEnabled()) {
            // Set up the audio selector once, or again whenever a headset is connected.
            if (!bluetoothInitialized || BluetoothHeadsetUtils.bluetoothHeadsetConnected) {
                bluetoothInitialized = true;
                speakerToggleButton.setVisibility(View.GONE);
                allAudioToggleButton.setVisibility(View.VISIBLE);
                // Switching to Bluetooth toggles the audio button, which posts a Bluetooth output
                // event through onCheckedChanged.
                if (!bluetooth) {
                    changeAudioType(1);
                }
            }
        } else {
            speakerToggleButton.setVisibility(View.VISIBLE);
            allAudioToggleButton.setVisibility(View.GONE);
            // Restores the toggle from the speaker flag; setChecked posts an output event only
            // when the checked state actually changes.
            if (speaker) {
                speakerToggleButton.setChecked(true);
            } else {
                speakerToggleButton.setChecked(false);
            }
        }
    }

    public void onEventMainThread(RequestBluetoothStatus event) {
        enableBluetoothButton();
    }

    public void onEventMainThread(BluetoothHeadsetEvent event) {
        // The selector is set up again only when the speaker toggle is still showing;
        // enableBluetoothButton already picks Bluetooth there, so the extra changeAudioType(1)
        // finds bluetooth true and does nothing.
        if (event.isConnected()) {
            if (speakerToggleButton.getVisibility() == View.VISIBLE) {
                enableBluetoothButton();
                changeAudioType(1);
            }
        } else {
            // On disconnect the layout is rechecked and the speaker toggle is restored from the
            // speaker flag.
            enableBluetoothButton();
            if (speaker) {
                speakerToggleButton.setChecked(true);
            } else {
                speakerToggleButton.setChecked(false);
            }
        }
    }

    public void onEventMainThread(MediaButtonHeadsetHookPressUIEvent event) {
        // A headset hook press hangs up this line, clearing the same flags as the end-call button.
        callRecording = false;
        hasSwitched = false;
        EventBus.getDefault().post(new CallHangupUIEvent(mLineID));
    }

    public void onClickAudioMenu(int id) {
        // An unknown item ID stays -1, which changeAudioType ignores.
        int which = -1;
        if (id == R.id.call_audio_menu_bluetooth) {
            which = 1;
        } else if (id == R.id.call_audio_menu_speaker) {
            which = 2;
        } else if (id == R.id.call_audio_menu_handset) {
            which = 3;
        }
        changeAudioType(which);
    }

    /**
     * 1 is Bluetooth, 2 is speaker and 3 is handset; each branch acts only when the mode really
     * changes, so repeating the current choice posts nothing.
     */
    private void changeAudioType(int which) {
        // The flags are set before toggle() because onCheckedChanged reads them to decide which
        // output event to post.
        if (which == 1) {
            if (!bluetooth) {
                bluetooth = true;
                speaker = false;
                allAudioToggleButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.toggle_bluetooth), null, null);
                allAudioToggleButton.setTextOff(getResources().getText(R.string.bluetooth));
                allAudioToggleButton.setTextOn(getResources().getText(R.string.bluetooth));
                allAudioToggleButton.toggle();
            }
        } else if (which == 2) {
            if (!speaker) {
                bluetooth = false;
                speaker = true;
                allAudioToggleButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.toggle_speaker_bluetooth_avail), null, null);
                allAudioToggleButton.setTextOff(getResources().getText(R.string.speaker));
                allAudioToggleButton.setTextOn(getResources().getText(R.string.speaker));
                allAudioToggleButton.toggle();
            }
        } else if (which == 3) {
            // Handset is applied only when speaker or Bluetooth was active, since both false
            // already means handset.
            if ((speaker || bluetooth)) {
                bluetooth = false;
                speaker = false;
                allAudioToggleButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.toggle_handset), null, null);
                allAudioToggleButton.setTextOff(getResources().getText(R.string.handset));
                allAudioToggleButton.setTextOn(getResources().getText(R.string.handset));
                allAudioToggleButton.toggle();
            }
        }
    }
}
