/*
 * Ties an incoming call view to its line through the fragment lifecycle. onCreate reads the line
 * id and switch flag from the arguments and registers on the default EventBus. onCreateView
 * inflates the layout and wires the buttons, and updateUI fills in the caller name on resume and
 * on every call status or service connection event. Registration comes before the view exists, so
 * updateUI first checks contactHeader for null; onDestroy unregisters.
 */
package com.lanralin.instavoip.android.softphone.call;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallAnswerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import de.greenrobot.event.EventBus;

/**
 * Incoming call screen for one line (mLineID): shows the caller, and posts answer, reject and,
 * when asked for, switch-lines events on EventBus.
 */
public class IncomingFragmentBase extends Fragment implements View.OnClickListener {
    private static final String TAG = "IncomingFragmentBase";

    /**
     * The keys com.garnelio.call.IncomingFragment.newInstance puts the arguments under. The switch
     * flag uses the "OutgoingFragment_" key.
     */
    protected static final String KeyLineID = "IncomingFragment_KeyLineID";
    protected static final String KeySwitchButton = "OutgoingFragment_KeySwitchButton";

    protected TextView contactHeader = null;
    protected TextView additionalInfo = null;

    protected FloatingActionButton rejectCallButton = null;
    protected FloatingActionButton answerCallButton = null;
    protected FloatingActionButton switchCallButton = null;

    /**
     * Used both to look up the participant and to tag each posted event, so every event from this
     * screen names this line except the switch event.
     */
    protected int mLineID;
    protected boolean mShowSwitchButton = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // Bundle; a missing line id reads as 0 and a missing switch flag as false, which hides the
        // button.
        mLineID = getArguments().getInt(KeyLineID);
        mShowSwitchButton = getArguments().getBoolean(KeySwitchButton);

        // we want to receive all call messages
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate; without it the default EventBus would keep this
        // fragment as a subscriber after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.call_incoming_layout, container, false);
        contactHeader = (TextView) view.findViewById(R.id.call_incoming_outgoing_id);
        additionalInfo = (TextView) view.findViewById(R.id.call_incoming_outgoing_indicator);

        rejectCallButton = (FloatingActionButton) view.findViewById(R.id.call_bottom_left_button);
        answerCallButton = (FloatingActionButton) view.findViewById(R.id.call_answer_button);
        switchCallButton = (FloatingActionButton) view.findViewById(R.id.call_bottom_right_button);

        // The status text is set once here; on this screen updateUI changes only the caller
        // header.
        additionalInfo.setText(R.string.call_incoming);
        rejectCallButton.setImageResource(R.drawable.ic_call_end_white_36dp);
        rejectCallButton.setOnClickListener(this);
        answerCallButton.setImageResource(R.drawable.ic_call_white_36dp);
        answerCallButton.setOnClickListener(this);

        // The switch button is shown only when the activity asked for it.
        if (mShowSwitchButton) {
            switchCallButton.setImageResource(R.drawable.ic_swap_calls_white_36dp);
            switchCallButton.setVisibility(View.VISIBLE);
            switchCallButton.setOnClickListener(this);
        } else {
            switchCallButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onClick(View v) {
        // The reject button is the bottom-left one and the switch button the bottom-right one; any
        // other id posts nothing.
        switch (v.getId()) {
            case R.id.call_answer_button:
                EventBus.getDefault().post(new CallAnswerUIEvent(mLineID));
                break;
            case R.id.call_bottom_left_button:
                EventBus.getDefault().post(new CallRejectUIEvent(mLineID));
                break;
            case R.id.call_bottom_right_button:
                // The switch event names the other line, AndroidSoftphone.otherLine(mLineID), not
                // this one; this case is only reachable when mShowSwitchButton attached the
                // listener.
                EventBus.getDefault().post(new CallSwitchLinesUIEvent(AndroidSoftphone.otherLine(mLineID)));
                break;
        }
    }

    /**
     * Shows the caller of this line. Nothing changes while the service is not bound or the line
     * has no participant yet.
     */
    protected void updateUI() {
        if (contactHeader == null) {
            return;
        }
        try {
            ((ServiceAttachedActivity) getActivity()).getService();
            Participant p = IVService.getInstavoipMgr().getMainParticipant(mLineID);
            if (p != null) {
                // Incoming screens use the participant's incoming display string; the outgoing
                // screen uses getDisplayString instead.
                contactHeader.setText(p.getIncomingDisplayString());
            }
        } catch (IVServiceNotConnectedException ex) {
            AppLog.d(TAG, "Service not connected updating UI");
        }
    }

    /**
     * The call status has changed; update the view.
     *
     * @param cse EventBus UIMessage
     */
    public void onEventMainThread(CallStatusEvent cse) {
        // The event's line is not checked, so a status change on any line refreshes this screen;
        // main-thread delivery is what allows touching the views here.
        updateUI();
    }

    /**
     * The service state has changed; update the view.
     *
     * @param event EventBus UIMessage
     */
    public void onEventMainThread(ServiceConnectedEvent event) {
        updateUI();
    }
}
