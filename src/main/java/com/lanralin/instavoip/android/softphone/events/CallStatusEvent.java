/*
 * Describes a change on one phone line: its status, remote URI, caller info, an error code from
 * the call manager and the phone-line manager's call object. The getters return the values as
 * passed in, and inUse reports whether the status counts as an occupied line.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.minovex.instavoip.callmgr.Call;

public class CallStatusEvent {

    private int mLineID;

    public enum CallStatus {
        NONE,
        ACTIVE,
        HANGUP,
        FAILED,
        INCOMING,
        OUTGOING,
        OUTGOING_RINGBACK,
        IDLE
    }

    private CallStatus mCallStatus = CallStatus.NONE;

    /**
     * Error comes from the callmgr Call type, while plmCall is the phonelinemgr Call type, which
     * is why that one is written fully qualified.
     */
    private Call.Error mError = Call.Error.NONE;

    private String mUri = "";

    private String callerInfo = "";

    private com.minovex.instavoip.phonelinemgr.Call plmCall;

    public CallStatusEvent(int lineID, CallStatus callStatus, String uri, com.minovex.instavoip.phonelinemgr.Call call, Call.Error error, String callerInfo) {
        mLineID = lineID;
        mCallStatus = callStatus;
        mError = error;
        mUri = uri;
        this.callerInfo = callerInfo;
        this.plmCall = call;
    }

    public int getLineID() {
        return mLineID;
    }

    public CallStatus getCallStatus() {
        return mCallStatus;
    }

    public Call.Error getError() {
        return mError;
    }

    /**
     * A null error is treated like NONE, so this is true only for an actual error value.
     */
    public boolean isError() {
        return !(mError == null || mError == Call.Error.NONE);
    }

    public String getURI() {
        return mUri;
    }

    public boolean inUse() {
        return inUse(mCallStatus);
    }

    public String getCallerInfo() {
        return callerInfo;
    }

    /**
     * True only for ACTIVE, OUTGOING_RINGBACK and INCOMING; for example inUse(OUTGOING) is false,
     * as are IDLE, HANGUP, FAILED and NONE.
     */
    public static boolean inUse(CallStatus callStatus) {

        return !(callStatus != CallStatus.ACTIVE
                && callStatus != CallStatus.OUTGOING_RINGBACK
                && callStatus != CallStatus.INCOMING);
    }

    public com.minovex.instavoip.phonelinemgr.Call getCall()
    {
        return plmCall;
    }
}
