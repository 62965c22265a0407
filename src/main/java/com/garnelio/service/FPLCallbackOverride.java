/*
 * Ten static, stateless hooks mirror the phone line manager's callbacks one to one. Each gets the
 * same engine objects the default handler gets: the account id with its status or error, or the
 * line with its call and ringback counter. None reads its arguments, so the caller's default path
 * runs every time.
 */
package com.garnelio.service;

import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Interface;
import com.minovex.instavoip.phonelinemgr.Call;
import com.minovex.instavoip.phonelinemgr.Line;

/**
 * Brand hooks for the phone line callbacks. Returning true means the callback was handled here
 * and skips the default handling; every hook of this brand returns false.
 */
public class FPLCallbackOverride {

    public static boolean accountStatus(short id, Account.Status status) {
        return false;
    }

    public static boolean accountError(short id, Account.Error error) {
        return false;
    }

    public static boolean callOutgoingRingback(Line l, Call call) {
        return false;
    }

    public static boolean callActive(Line l, Call call, short incomingCallRingback) {
        return false;
    }

    public static boolean callHangup(Line l, Call call, short incomingRingbackCount) {
        return false;
    }

    /**
     * Two different Call types meet here: the error comes from the call manager's Call, while the
     * call itself is the phone line manager's Call.
     */
    public static boolean callFailed(Line l, com.minovex.instavoip.callmgr.Call.Error error, Call call, short incomingRingbackCount) {
        return false;
    }

    public static boolean callIncomingRinging(Line l, Call call, short incomingRingbackCount) {
        return false;
    }

    public static boolean lineAllCallsHungup(Line l) {
        return false;
    }

    public static boolean callOutgoing(Line l, Call call) {
        return false;
    }

    public static boolean callmgrInterfaceEventExtraProcessing(Interface.Event msg) {
        return false;
    }
}
