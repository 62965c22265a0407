package com.minovex.instavoip.phonelinemgr;

import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Interface;
import com.minovex.instavoip.ve.AnalogChannel;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The baseclass responsible for interfacing between the user's implementation and the
 * PhoneLineManager<p>
 * Call back for PhoneLine related events like calls coming in,
 * calls ending, creating outgoing calls, etc.
 */
@Namespace("minovex::instavoip")
@Name("IPhoneLineManager::IPhoneLineHandler")
@Platform(include = "ive_api_phone_line_manager.h")
public abstract class PhoneLineHandler extends Pointer
{
    /**
     * Both driver hooks do nothing by default. Any RuntimeException thrown here propagates back
     * through the native callback.
     */
    public void startAnalogDriver() throws RuntimeException {}
    public void stopAnalogDriver() throws RuntimeException {}

    /**
     * Look up the AnalogChannel for the given id if you have one
     * @param analogChannelId id of the analog channel
     * @return AnalogChannel from your driver or null if not possible to find the desired AnalogChannel
     */
    public abstract AnalogChannel getAnalogChannel(short analogChannelId);

    /**
     * Account ids come from a native unsigned char, 0..255. Both hooks ignore their events by
     * default.
     */
    public void accountStatus(short accountId, Account.Status event){}
    public void accountError(short accountId, Account.Error error){}

    /**
     * The default plays RINGBACK even for incoming calls. The tone is stopped by callActive,
     * callHangup or callFailed once the ringback count reaches 0.
     */
    public void callIncomingRinging(Line line, Call call, short accountId){line.playTone(VoiceEngine.Tone.RINGBACK);}
    public void callOutgoing(Line line, Call call) {}

    /** Call has entered ringback... play a regular ringback for user feedback
     *
     * @param line
     * @param call
     * @see Line#playTone(VoiceEngine.Tone)
     */
    public void callOutgoingRingback(Line line, Call call){line.playTone(VoiceEngine.Tone.RINGBACK);}

    /**
     * Message to stop regular ringback if no other calls are in this state.
     * @param line
     * @param call
     * @param numberOfCallsCurrentlyInOutgoingRingback if less than or equal to 0, stop regular ringback
     */
    public void callActive(Line line, Call call, short numberOfCallsCurrentlyInOutgoingRingback)
    {if (numberOfCallsCurrentlyInOutgoingRingback <= 0) line.stopTone();}

    /**
     * Message to stop regular ringback if no other calls are in this state.
     * @param line
     * @param call
     * @param numberOfCallsCurrentlyInOutgoingRingback if less than or equal to 0, stop regular ringback
     */
    public void callHangup(Line line, Call call, short numberOfCallsCurrentlyInOutgoingRingback)
    {if (numberOfCallsCurrentlyInOutgoingRingback <= 0) line.stopTone();}

    /**
     * Message to stop regular ringback if no other calls are in this state.
     * @param line
     * @param call
     * @param error reason for failure
     * @param numberOfCallsCurrentlyInOutgoingRingback if less than or equal to 0, stop regular ringback
     */
    public void callFailed(Line line, com.minovex.instavoip.callmgr.Call.Error error, Call call, short numberOfCallsCurrentlyInOutgoingRingback)
    {if (numberOfCallsCurrentlyInOutgoingRingback <= 0) line.stopTone();}

    /** The other end started sending dtmf.
     */
    public void callDtmfStarted(Line line, Call call, char key) {}

    /** The other end stopped sending dtmf.
     */
    public void callDtmfStopped(Line line, Call call) {}

    /**
     * All calls on this line have been hung up.
     * @param line
     */
    public void lineAllCallsHungup(Line line) {}

    /**
     * There is no default extra processing; the event is simply ignored.
     */
    public void callmgrInterfaceEventExtraProcessing(Interface.Event msg){}
}
