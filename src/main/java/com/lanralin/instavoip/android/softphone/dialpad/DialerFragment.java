/*
 * Base dial pad screen: it keeps the typed number in one static EditText, turns key presses into
 * text edits and EventBus events, and hands a placed call or transfer to the host activity. It is
 * registered on the default EventBus only between onAttach and onDetach, so account status events
 * reach it only while it is attached. Each resume starts a background task that shows the default
 * account's label, resolves its SIP id into mDefaultSipAccountID and then shows that account's
 * last known status. Later status events for the same SIP id update the same status text.
 */
package com.lanralin.instavoip.android.softphone.dialpad;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ActivityDebugOptionsUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallKeypadUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.DTMFAddContactEvent;
import com.lanralin.instavoip.android.softphone.events.ui.DTMFEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.exception.NoSipAccountException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.IVUtils;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import de.greenrobot.event.EventBus;

public abstract class DialerFragment extends Fragment {

    private static final String TAG = "DialerFragment";

    /**
     * Bundle keys. The two transfer keys are read from getArguments() in callPressed, and the
     * others are written in onSaveInstanceState.
     */
    protected static final String KeyLineID = "DialerFragment_Key_LineID";
    protected static final String KeyTransferCall = "DialerFragment_Key_Transfer_Call";
    protected static final String KeyTransferLineID = "DialerFragment_Key_Transfer_LineID";
    protected static final String KeyDialPadDisplay = "DialerFragment_Key_Dialpad_Display";
    protected static final String KeyDTMFOnly = "DialerFragment_Key_DTMFOnly";
    protected static final String KeyLastDialedNumber = "DialerFragment_Key_Last_Dialed_Number";

    /**
     * Static, so every instance and the static setDialNumber share one field, and it must be
     * assigned before any method here touches it.
     */
    protected static EditText dialView;
    /**
     * A number waiting to be shown. onResume copies a non-empty value into the field and resets
     * this to null, while an empty string clears the field and is left unchanged.
     */
    public static String numberToDial;
    /**
     * callPressed puts this into the field when the field is empty. It is saved with the instance
     * state but not read back in onActivityCreated.
     */
    public static String mLastDialed = "";

    protected static final int ButtonPressNone = -1;

    /**
     * Holds the ordinal of the DialPadEnums key being held down, or ButtonPressNone when no key is
     * held.
     */
    protected int mButtonCurrentlyPressed = ButtonPressNone;
    /**
     * Stays -1 until ActiveAccountAsyncTask resolves a SIP id, and updateAccountStatus shows "not
     * configured" while it is negative.
     */
    protected int mDefaultSipAccountID = -1;
    /**
     * When true, each digit inserted by dtmfPressed(value) is also posted as a DTMFEvent.
     */
    protected boolean mDTMFOnly = false;
    protected int mLineID = -1;

    protected TextView dialAccount;
    protected TextView dialStatus;
    protected LinearLayout row_header;
    protected RelativeLayout rightButtonLayout;
    protected Button buttonReturnToCall;
    protected FloatingActionButton buttonCloseDialPad;
    protected FloatingActionButton buttonEndCall;
    protected View currentView;

    protected Tracker mTracker;

    // Long-pressing # with "306#" entered opens the debug options
    View.OnLongClickListener hashLongClick = new View.OnLongClickListener(){
        public boolean onLongClick(View v) {
            if (dialView.getText().toString().compareTo("306#")==0){
                EventBus.getDefault().post(new ActivityDebugOptionsUIEvent());
            }
            // Returning false leaves the long press unconsumed, so the button's normal click
            // handling still runs after it.
            return false;
        }
    };

    View.OnLongClickListener zeroLongClick = new View.OnLongClickListener(){
        public boolean onLongClick(View v) {
            int start = dialView.getSelectionStart();
            // The "+" goes in at the selection start, so a selected range stays in place after it.
            // Returning true consumes the long press, so no extra click follows.
            dialView.getText().insert(start,"+");
            return true;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with unregister in onDetach, so onEventMainThread gets events only while the
        // fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KeyDialPadDisplay, dialView.getText().toString());
        outState.putBoolean(KeyDTMFOnly, mDTMFOnly);
        outState.putString(KeyLastDialedNumber,mLastDialed);
        outState.putInt(KeyLineID, mLineID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore Instance
        if (savedInstanceState != null) {
            // Only the displayed text and the DTMF mode are read back here.
            dialView.setText(savedInstanceState.getString(KeyDialPadDisplay));
            mDTMFOnly = savedInstanceState.getBoolean(KeyDTMFOnly);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new task is created on each resume because an AsyncTask instance can run only once.
        new ActiveAccountAsyncTask().execute();

        // A null value means nothing is pending, so the field keeps its text.
        if(numberToDial != null && !"".equals(numberToDial)){
            dialView.setText(numberToDial);
            numberToDial = null;
        } else if ("".equals(numberToDial)) {
            dialView.setText("");

        }

    }

   /**
    * Reads the foreground line from the service manager only when the host is MainActivity or
    * CallActivity. With any other host it posts CallKeypadUIEvent with -1. If the service is not
    * connected, it logs the error and posts nothing.
    */
   public void answerCall() {
        int foregroundLineId = -1;
            try {
                if (getActivity() instanceof MainActivity) {
                    MainActivity parent = (MainActivity) getActivity();
                    // The return value is unused, and the manager is read through the static
                    // IVService accessor instead.
                    parent.getService();
                    foregroundLineId = IVService.getInstavoipMgr().getForegroundLineID();
                } else if (getActivity() instanceof CallActivity) {
                    CallActivity parent = (CallActivity) getActivity();
                    parent.getService();
                    foregroundLineId = IVService.getInstavoipMgr().getForegroundLineID();
                }
                EventBus.getDefault().post(new CallKeypadUIEvent(foregroundLineId, false));

            } catch (IVServiceNotConnectedException e) {
                AppLog.e(TAG, "Service not connected while trying to answer call", e);
            }
    }

    /**
     * Moves the caret to the end so typing continues after the new number.
     */
    public static void setDialNumber(String value) {
            dialView.setText(value);
            dialView.setSelection(dialView.length());
    }

    // Handle Button Pressed
    protected void callPressed() {
        String dest = dialView.getText().toString();
        if (dest != null && !dest.equals("") && dest.length() > 0) {
            // A non-empty number is dialed only if the application allows a call right now, and
            // otherwise nothing happens.
            if(SNAPApplication.ableToPlaceCall(getActivity())){
                // Hide the right button when placing a call
                rightButtonLayout.setVisibility(View.GONE);

                AppLog.d(TAG, "UI event to place call to number: " + dest);
                mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Call")
                        .setAction("Recording Call")
                        .build());

                // Formatting is stripped after the log line, so the log shows the number as typed
                // while the call gets the bare digits.
                dest = FormatPhoneNumber.removeFormat(dest);

                // Needs non-null arguments and a MainActivityTabbed host, because both casts and
                // the reads below assume them.
                boolean transfer = getArguments().getBoolean(KeyTransferCall);
                if (transfer) {
                    int lineID = getArguments().getInt(KeyTransferLineID);
                    ((MainActivityTabbed) getActivity()).transferNumber(lineID, dest);
                }
                else{
                    ((MainActivityTabbed) getActivity()).callNumber(dest);
                }
            }
        }
        else if (mLastDialed != null && !mLastDialed.equals("")) {
            setDialNumber(mLastDialed);
        }
        else if (!CallHistory.myCallHistories.isEmpty()) {
            setDialNumber(CallHistory.myCallHistories.get(0).getNumber());
        }
    }

    protected void dtmfPressed(DialPadEnums value){
        String currentValue = dialView.getText().toString();

        switch (value) {
            case BUTTON_CALL:
                // The call key is posted as an event here instead of going through callPressed.
                EventBus.getDefault().post(new DTMFEvent(value));
                break;
            case BUTTON_BACK:
                if (currentValue.length() > 0) {
                    // For example, "1234" with the caret at 2 gives index 1, so the text becomes
                    // "134" with the caret at 1. With 1..3 selected, delete(1,3) gives "14", and
                    // the index is raised from 0 to 1, which is the old selection start.
                    int remove_index_position = dialView.getSelectionStart() - 1;
                    StringBuilder currentValueBuilder = new StringBuilder(currentValue);
                    // Nothing is removed when a plain caret is at 0.
                    if( remove_index_position>=0 || dialView.getSelectionStart() != dialView.getSelectionEnd()) {
                        if (dialView.getSelectionStart() == dialView.getSelectionEnd()) {
                            currentValueBuilder.deleteCharAt(remove_index_position);
                        } else {
                            currentValueBuilder.delete(dialView.getSelectionStart(), dialView.getSelectionEnd());
                            remove_index_position++;
                        }
                        // setText resets the caret, so the computed position is put back right
                        // after.
                        dialView.setText(currentValueBuilder.toString());
                        dialView.setSelection(remove_index_position);
                    }
                }
                break;
            case BUTTON_CONTACTS:
                EventBus.getDefault().post(new DTMFAddContactEvent(currentValue));
                break;
            default:
                int start = dialView.getSelectionStart();
                // Inserts the enum constant's string form at the caret.
                dialView.getText().insert(start, "" + value);

                if (mDTMFOnly) {
                    EventBus.getDefault().post(new DTMFEvent(value));
                }

                break;
        }
    }

    /**
     * Press and release variant. Pressing 5 posts (5, true, true). Pressing 7 while 5 is still
     * held first posts a release (5, true, false), then records 7 and posts (7, true, true). Only
     * a release inserts text, and it inserts the released key, not the recorded one.
     */
    protected void dtmfPressed(DialPadEnums value, boolean down) {
        if (mButtonCurrentlyPressed > ButtonPressNone && down) {
            EventBus.getDefault().post(new DTMFEvent(DialPadEnums.values()[mButtonCurrentlyPressed], true, false));
        }

        if (down) {
            mButtonCurrentlyPressed = value.ordinal();
        }
        else {
            mButtonCurrentlyPressed = ButtonPressNone;
            int start = dialView.getSelectionStart();
            dialView.getText().insert(start,"" + value);
        }

        EventBus.getDefault().post(new DTMFEvent(value,true,down));
    }

    /**
     * Logs the event, then updates the status text only when the event's account matches the
     * default account's SIP id.
     */
    public void onEventMainThread(AccountStatusChangeEvent asce) {

        if( asce !=null && asce.getStatus() != null){
            AppLog.d(TAG, "Received AccountStatusChangeEvent on account: " + asce.getAccountID() + " with status: " + asce.getStatus().toString());
        }
        else if(asce!=null && asce.getError()!=null){
            AppLog.d(TAG, "Received AccountStatusChangeEvent on account: "+ asce.getAccountID() + " with error: " + asce.getError().toString());
        }
        else{
            AppLog.e(TAG, "Received AccountStatusChangeEvent on account with unknown no status or error.");
        }

        // If the status update is not for this account, we can safely skip further processing
        try {
            int sipIndex = DatabaseManager.getInstance().getSipIDForDefaultAccount();
            if( sipIndex != asce.getAccountID() ){
                return;
            }
            else{
                dialStatus.setText(IVUtils.getResourceStringForAccountStatusChangeEvent(asce));
            }
        } catch (Exception e) {
            e.printStackTrace();
            dialStatus.setText(R.string.account_status_not_configured);
        }

    }

    /**
     * Needs a ServiceAttachedActivity host. A missing last known event, a null pointer or a
     * disconnected service leaves the status text unchanged.
     */
    private void updateAccountStatus() {
        try {
            if (mDefaultSipAccountID >= 0) {
                ((ServiceAttachedActivity) getActivity()).getService();
                AccountStatusChangeEvent event = IVService.getInstavoipMgr().getLastKnownStatusEvent(mDefaultSipAccountID);
                if (event != null) {
                    dialStatus.setText(IVUtils.getResourceStringForAccountStatusChangeEvent(event));
                }
            } else {
                dialStatus.setText(R.string.account_status_not_configured);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (IVServiceNotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the default account off the main thread. The acct field carries that account from
     * doInBackground to onPostExecute, which AsyncTask runs in that order.
     */
    private class ActiveAccountAsyncTask extends AsyncTask<Void, Void, String> {
        Account acct = null;
        @Override
        protected String doInBackground(Void... params) {
            try {
                acct = DatabaseManager.getInstance().getDefaultAccount();
            }
            catch (Exception e)
            {
                AppLog.e(TAG, "Failed to load default account", e);
            }

            // A missing or failed account gives an empty label, which clears the account text.
            return acct == null ? "" : acct.getAccountLabel();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialAccount.setText(result);
            // The SIP id lookup runs on the main thread. If no SIP account exists, the id keeps
            // its previous value, and updateAccountStatus runs either way.
            if (acct != null)
                try {
                    mDefaultSipAccountID = DatabaseManager.getInstance().getSipIDForAccountID(acct.get_id());
                } catch (NoSipAccountException e) {
                    AppLog.e(TAG, "No Sip account ID found for accountID: " + acct.get_id());
                }
            updateAccountStatus();
        }
    }
}
