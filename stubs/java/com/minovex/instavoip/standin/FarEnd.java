/*
 * Stand-in only: the far-end control of the InstaVoIP stand-in engine (stubs/instavoip, see its
 * README). No network reaches the stand-in, so this class plays the other side: the registrar,
 * the peers that call in, answer, hang up or send DTMF. Its natives are compiled into
 * libInstaVoIP.so together with the engine bindings; load that library before using it.
 *
 * Timing: far-end events (registration replies, ringback, answer, incoming calls, far-end hangup
 * and DTMF) are delivered on the engine's own thread, in order, each after its delay. Local
 * actions (Line.hangup, accept, reject, transferTo, ...) fire their callbacks synchronously in the
 * calling thread. pause() holds the far-end events back until resume(); awaitIdle() waits until
 * every queued event has been delivered.
 */
package com.minovex.instavoip.standin;

import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Call;

import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip::standin")
@Platform(include = "ive_standin_farend.h")
public class FarEnd {
    private FarEnd() {}

    /**
     * A call from fromUri (e.g. "sip:1000@example.com" or "Name &lt;sip:1000@example.com&gt;")
     * arrives for the account: the first free line rings (callIncomingRinging). Returns that line,
     * or -1 if no line is free or the account is not registered.
     */
    public static native int incomingCall(String fromUri, int accountId);

    /**
     * The far end answers the outgoing call ringing on the line (when the answer delay is -1).
     */
    public static native void answer(int lineId);

    /**
     * The far end hangs up every call on the line: callHangup per call, then lineAllCallsHungup.
     */
    public static native void hangup(int lineId);

    /**
     * The outgoing call on the line fails with the error (busy, not found, ...): callFailed, then
     * lineAllCallsHungup.
     */
    public static void fail(int lineId, Call.Error error) { fail(lineId, error.value()); }
    private static native void fail(int lineId, int callError);

    /**
     * The far end sends one DTMF digit on the line: callDtmfStarted, then callDtmfStopped.
     */
    public static native void dtmf(int lineId, @Cast("char") char digit);

    /**
     * The registrar refuses the account: accountError, and the account falls back to CONFIGURED.
     */
    public static void registrationFailure(int accountId, Account.Error error) { registrationFailure(accountId, error.value()); }
    private static native void registrationFailure(int accountId, int accountError);

    /**
     * The next transfer (Line.transferTo) is refused by the far end: the calls stay, and
     * callmgrInterfaceEventExtraProcessing gets DIRECT_CALL_TRANSFER_FAIL.
     */
    public static native void failNextTransfer();

    /**
     * Delay of the registrar's replies and of the far end's ringback, in ms (default 100).
     */
    public static native void setNetworkDelay(int ms);

    /**
     * How long the far end rings before it answers an outgoing call, in ms (default 500). -1: it
     * never answers by itself; answer(lineId) does.
     */
    public static native void setAnswerDelay(int ms);

    /**
     * Holds far-end events back (they queue) until resume().
     */
    public static native void pause();
    public static native void resume();

    /**
     * Waits until all queued far-end events have been delivered (while paused, only until the
     * timeout). Returns false on timeout.
     */
    public static native boolean awaitIdle(int timeoutMs);

    /**
     * A one-line text of the line's state, e.g.
     * "line=0 calls=1 state=active uri=sip:200@example.com hold=off mute=off tone=NONE
     * foreground=0 dtmf=12# transferredTo=".
     */
    public static native String lineState(int lineId);

    /**
     * The text messages sent with PhoneLineManager.sendChatMessage, one "uri: text" per line.
     */
    public static native String sentChatMessages();
}
