/*
 * Keeps the static MainActivityTabbed.onPSTNCall flag in step with the phone's call state. The
 * flag is set when an incoming call rings or an outgoing call starts, and cleared when either ends
 * or a call is missed.
 */
package com.lanralin.snapmobileandroid.utilities.receivers;

import android.app.ProgressDialog;
import android.content.Context;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {
    /**
     * Read once when the receiver is constructed, so a dialog assigned to MainActivityTabbed.pd
     * later is not seen by this instance.
     */
    ProgressDialog pd = MainActivityTabbed.pd;

    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
        MainActivityTabbed.onPSTNCall = true;
        if (pd != null)
            pd.dismiss();
    }

    /**
     * Leaves the flag as the ring set it, so it stays true while the call is answered.
     */
    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {

    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        MainActivityTabbed.onPSTNCall = false;
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        MainActivityTabbed.onPSTNCall = true;
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        MainActivityTabbed.onPSTNCall = false;
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        MainActivityTabbed.onPSTNCall = false;
    }

}
