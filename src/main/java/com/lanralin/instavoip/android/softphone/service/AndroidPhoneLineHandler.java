/*
 * Bridges the call engine's line and account callbacks to the app. Each callback first asks
 * FPLCallbackOverride, and only when that returns false runs the SimplePhoneLineHandler behaviour
 * and posts a CallStatusEvent or AccountStatusChangeEvent on the default EventBus. Exceptions in
 * that default path are caught and logged with AppLog.wtf rather than passed back to the caller.
 * Analog driver work is delegated to the AnalogDriverControl given at construction. Interface
 * events go first to an optional registered InterfaceEventHandler. Account errors drive static
 * counters that re-run SNAPApplication.setupAccount to reconnect.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.garnelio.service.FPLCallbackOverride;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Interface;
import com.minovex.instavoip.phonelinemgr.Call;
import com.minovex.instavoip.phonelinemgr.Line;
import com.minovex.instavoip.phonelinemgr.SimplePhoneLineHandler;
import com.minovex.instavoip.ve.AnalogChannel;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Overrides Android dependent functionality at FPL callbacks.
 */
public class AndroidPhoneLineHandler extends SimplePhoneLineHandler {

    public final String TAG = "InstavoipManager";
    // call info
    private static Integer incomingCallLineID = null;
    private static HashMap<Long, HashMap<String, String>> headerMap = new HashMap<Long, HashMap<String, String>>();

    private AnalogDriverControl analogDriverControl;
    private InterfaceEventHandler eventHandler;

    /**
     * These counters are static, so every instance of this handler shares them for the life of the
     * process. The auth counter only grows and is reported in the log. The timeout counter is
     * reset each time it triggers a restart.
     */
    private static int totalProxyAuthFailures = 0;
    private static int totalProxyTimeoutFailures = 0;

    /**
     * Creates the handler with the given analog driver control.
     *
     * @param analogControl controls the analog driver
     */
    public AndroidPhoneLineHandler(AnalogDriverControl analogControl) {
        super();
        // getAnalogChannel, startAnalogDriver and stopAnalogDriver all dereference this control,
        // so it must be non-null before the engine invokes any of them.
        this.analogDriverControl = analogControl;
    }

    public void registerForInterfaceEvents(InterfaceEventHandler handler)
    {
        // Only one handler is kept, and a later call replaces the earlier one. Passing null stops
        // forwarding, since callmgrInterfaceEventExtraProcessing checks for null before using it.
        this.eventHandler = handler;
    }

    /**
     * Initializes the base phone line handler.
     */
    @Override
    public void init() {
        super.init();
    }

    @Override
    public AnalogChannel getAnalogChannel(short fxsID) {
        return analogDriverControl.getAnalogChannel(fxsID);
    }

    @Override
    public void startAnalogDriver() {
        AppLog.d(TAG, "starting analog driver");
        analogDriverControl.startAnalogDriver();
    }

    @Override
    public void stopAnalogDriver() {
        AppLog.d(TAG, "stopping analog driver");
         analogDriverControl.stopAnalogDriver();
    }

    @Override
    public void accountStatus(short id, Account.Status status) {
        AppLog.w(TAG, "accountStatus FPL callback, ID: "+id+", status; "+status.toString());

        // A true return from FPLCallbackOverride means the callback was handled there, so both the
        // base processing and the event post are skipped. The call callbacks below follow the same
        // pattern.
        if (!FPLCallbackOverride.accountStatus(id,status)) {
            try {
                super.accountStatus(id, status);
                // Posted sticky, so a subscriber that registers later still receives the most
                // recent account status; accountError below posts non-sticky.
                EventBus.getDefault().postSticky(new AccountStatusChangeEvent(id, status));
            } catch (Exception e) {
                AppLog.wtf(TAG, "Error in accountStatus callback", e);
            }
        }
    }

    @Override
    public void callOutgoingRingback(Line l, Call call) {
        AppLog.d(TAG, "callOutgoingRingback FPL callback");

        if (!FPLCallbackOverride.callOutgoingRingback(l, call)) {
            try {
                super.callOutgoingRingback(l, call);
                // Ringback events carry an empty URI, unlike the active, hangup and failed events,
                // which pass call.uri().
                CallStatusEvent cse = new CallStatusEvent(l.id(), CallStatusEvent.CallStatus.OUTGOING_RINGBACK, "", call, null, "");
                EventBus.getDefault().post(cse);
            } catch (Exception e) {
                AppLog.wtf(TAG, "Error in callOutgoingRingback callback", e);
            }
        }
    }

    @Override
    public void callActive(Line l, Call call, short incomingCallRingback) {
        AppLog.d(TAG, "callActive FPL callback");

        if (!FPLCallbackOverride.callActive(l, call, incomingCallRingback)) {
            try {
                super.callActive(l, call, incomingCallRingback);
                CallStatusEvent cse = new CallStatusEvent(l.id(), CallStatusEvent.CallStatus.ACTIVE, call.uri(), call, null, "");
                EventBus.getDefault().post(cse);
            } catch (Exception e) {
                AppLog.wtf(TAG, "Error in callActive callback", e);
            }
        }
    }

    @Override
    public void callHangup(Line l, Call call, short incomingRingbackCount) {
        AppLog.d(TAG, "callHangup FPL callback");

        if (!FPLCallbackOverride.callHangup(l, call,incomingRingbackCount)) {
            try {
                super.callHangup(l, call, incomingRingbackCount);
                CallStatusEvent cse = new CallStatusEvent(l.id(), CallStatusEvent.CallStatus.HANGUP, call.uri(), call, null, "");
                EventBus.getDefault().post(cse);
            } catch (Exception e) {
                AppLog.wtf(TAG, "Error in callHangup callback", e);
            }
        }
    }

    @Override
    public void callFailed(Line l, com.minovex.instavoip.callmgr.Call.Error error, Call call, short incomingRingbackCount) {
        AppLog.d(TAG, "callFailed FPL callback error: " + error.toString());

        if (!FPLCallbackOverride.callFailed(l, error, call, incomingRingbackCount)) {
            try {
                super.callFailed(l, error, call, incomingRingbackCount);
                // Only the failure event carries the engine's error; the other call events pass
                // null in that slot.
                CallStatusEvent cse = new CallStatusEvent(l.id(), CallStatusEvent.CallStatus.FAILED, call.uri(), call, error, "");
                EventBus.getDefault().post(cse);
            } catch (Exception e) {
                AppLog.wtf(TAG, "Error in callFailed callback", e);
            }
        }
    }

    @Override
    public void accountError(short id, Account.Error error) {
        // The reconnect logic below matches on the error's string form. It runs before, and
        // regardless of, the FPLCallbackOverride check, so an override cannot suppress it.
        AppLog.w(TAG,"accountError FPL callback ID: " + id + " error: " + error.toString());

        // handle PROXY_AUTH_FAILURE and PROXY_TIMEOUT
        if (error.toString().equals("PROXY_AUTH_FAILURE")) {
            // Every auth failure re-runs account setup at once; the counter only feeds the log
            // line.
            totalProxyAuthFailures++;
            Log.w(TAG,"total PROXY_AUTH_FAILURE: " + totalProxyAuthFailures);

            // set the account up again so it reconnects
            SNAPApplication.setupAccount();
        }
        else if (error.toString().equals("PROXY_TIMEOUT")) {
            totalProxyTimeoutFailures++;
            AppLog.w(TAG,"total PROXY_TIMEOUT: " + totalProxyTimeoutFailures);

            // after 3 timeouts, set the account up again
            if (totalProxyTimeoutFailures >= 3) {
                // Resetting here makes restarts happen on every third timeout: counts 1 and 2 only
                // log, the third restarts and returns the counter to 0, and the sixth overall
                // restarts again.
                totalProxyTimeoutFailures = 0;
                AppLog.w(TAG,"Exceeded PROXY_TIMEOUT limit. Restarting account.");
                SNAPApplication.setupAccount();
            }
        }

        if (!FPLCallbackOverride.accountError(id, error)) {
            try {
                super.accountError(id, error);
                // Errors are posted as a non-sticky AccountStatusChangeEvent built from the error
                // rather than from a status.
                EventBus.getDefault().post(new AccountStatusChangeEvent(id, error));
            } catch (Exception e) {
                AppLog.wtf(TAG, "Error in accountError callback", e);
            }
        }
    }

    @Override
    public void callIncomingRinging(Line l, Call call, short incomingRingbackCount) {
        AppLog.d(TAG, "callIncomingRinging FPL callback line: " + l.id() + " URI: " + call.uri());
        if (!FPLCallbackOverride.callIncomingRinging(l, call, incomingRingbackCount)) {
            try {


                // When the device ringtone is in use, the base ringing handling is skipped, but
                // the INCOMING event is still posted so subscribers react either way.
                boolean usingDeviceRingtone = DeviceRingtone.INSTANCE.usingDeviceRingtone();
                if (!usingDeviceRingtone) {
                    super.callIncomingRinging(l, call, incomingRingbackCount);
                }


                CallStatusEvent cse = new CallStatusEvent(l.id(), CallStatusEvent.CallStatus.INCOMING, call.uri(), call, null, "");
                EventBus.getDefault().post(cse);


            } catch (Exception e) {
                AppLog.wtf(TAG, "Error in callIncomingRinging callback", e);
            }
        }
    }


    @Override
    public void lineAllCallsHungup(Line l) {
        if (!FPLCallbackOverride.lineAllCallsHungup(l)) {
            try {
                AppLog.d(TAG, "lineAllCallsHungup FPL event on line [" + l.id() + "]");
                // Unlike the other call callbacks, the base method is not called here. The IDLE
                // event carries only the line id, with no call, URI or error.
                CallStatusEvent cse = new CallStatusEvent(l.id(), CallStatusEvent.CallStatus.IDLE, "", null, null, "");
                EventBus.getDefault().post(cse);
            } catch (Exception e) {
                AppLog.wtf(TAG, "Error in lineAllCallsHungup callback", e);
            }

        }
    }

    @Override
    public void callOutgoing(Line l, Call call) {
        if (!FPLCallbackOverride.callOutgoing(l, call)) {
            try {
                AppLog.d(TAG, "callOutgoing FPL event on line [" + l.id() + "]");
                super.callOutgoing(l,call);

                // Outgoing events, like ringback, carry an empty URI.
                CallStatusEvent cse = new CallStatusEvent(l.id(), CallStatusEvent.CallStatus.OUTGOING, "", call, null, "");
                EventBus.getDefault().post(cse);
            } catch (Exception e) {
                AppLog.wtf(TAG, "Error in callOutgoing callback", e);
            }
        }
    }

    @Override
    public void callmgrInterfaceEventExtraProcessing(Interface.Event msg) {
        if(!FPLCallbackOverride.callmgrInterfaceEventExtraProcessing(msg)) {

            // A registered handler that returns true consumes the event and suppresses the logging
            // and toast below. Event types not listed in the switch pass through with no action.
            boolean consumeEvent = false;

            if(eventHandler != null)
            {
                consumeEvent = eventHandler.onInterfaceEvent(msg);
            }

            if(!consumeEvent) {
                switch (msg.type()) {
                    case DIRECT_CHAT_ERROR:
                        AppLog.d(TAG, "Chat Error");
                        break;

                   case DIRECT_CHAT_SENT_OK:
                       AppLog.d(TAG, "Chat Sent OK");
                       break;

                    case DIRECT_CHAT_SESSION_CLOSED:
                        AppLog.d(TAG, "Chat session closed ");
                        break;

                    case DIRECT_CALL_TRANSFER_FAIL:
                        // Engine events come on the engine's thread, which has no Looper to show a Toast.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(AndroidSoftphone.androidSoftphone.getApplicationContext(), R.string.transfer_failed, Toast.LENGTH_SHORT);
                                // Gravity.CENTER with zero offsets places the toast in the middle
                                // of the screen.
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });

                        break;
                }
            }
        }
    }


    /**
     * Collects SIP headers by repeatedly asking the event for the next header name until it yields
     * an empty name, storing each name with its value. A repeated name overwrites the earlier
     * value. Any exception while reading ends the loop, and the headers gathered up to that point
     * are still returned.
     */
    private HashMap<String, String> buildHeaders(Interface.Event msg)
    {
        HashMap<String, String> headerHash = new HashMap<String, String>();

        try {
            String nextHeader = msg.sipNextHeaderName();
            while (nextHeader.compareTo("") != 0) {
                AppLog.d(TAG, "Next header: " + nextHeader);
                String value = msg.sipHeaderValue(nextHeader);
                headerHash.put(nextHeader, value);
                nextHeader = msg.sipNextHeaderName();
            }
        } catch(java.lang.Exception e) {
            AppLog.d(TAG, "No more headers");
        }

        return headerHash;
    }

}
