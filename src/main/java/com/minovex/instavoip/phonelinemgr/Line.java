package com.minovex.instavoip.phonelinemgr;

import com.minovex.instavoip.VoiceEngine;

import java.util.NoSuchElementException;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The interface class that represents a phone line.<p>
 * A line can place and receive calls, put them on hold, hang up or transfer them,
 * and send dtmf.
 * @see com.minovex.instavoip.callmgr.Call
 */
@Namespace("minovex::instavoip")
@Name("ILine")
@Platform(include = "ive_api_plm_line.h")
public class Line extends Pointer
{
    /**
     * Lines are created natively and reach Java through the handler callbacks.
     */
    protected Line() {}

    //----------------------------------------------------------------------------------------------
    // Natives
    @Name("operator==")
    public native boolean equals(Line other);

    /**
     * Accept the incoming call with this line.
     */
    public native void accept();

    /**
     * Place this line in the background.
     * @see Line#goForeground(int)
     */
    public native void goBackground();

    /**
     * Ends the call on this line.
     */
    public native void hangup();

    /**
     * Takes the call off hold.
     *
     * @see Line#holdOn()
     */
    public native void holdOff();

    /**
     * Places the call on hold.
     * @see Line#holdOff()
     */
    public native void holdOn();

    /**
     * The native id is an unsigned char returned in a short, so it is within 0..255. toString()
     * prints this value.
     */
    public native @Cast("unsigned char") short id();

    /**
     * Merges this line with the passed line.
     * @param line the line to merge with
     */
    public native void mergeWithLine(@ByRef Line line);

    public native void muteOff();

    public native void muteOn();

    /**
     * Redirect the incoming call to another destination.
     *
     * @param redirectDestination where the call is redirected to
     */
    public native void redirect(String redirectDestination);

    public native void reject();

    /**
     * Starts sending the given dtmf digit on this line.
     */
    public native void startDtmf(char digit);
    /**
     * Stops sending dtmf on this line.
     */
    public native void stopDtmf();

    /**
     * Tell this line to stop the currently playing tone if any.
     * @see Line#playTone(VoiceEngine.Tone)
     */
    public native void stopTone();

    /**
     * Transfer the call on this line over to the passed line.
     * @param line the line to transfer to
     */
    public native void transferTo(@ByRef Line line);
    /**
     * Overload that transfers to a destination string instead of another Line.
     */
    public native void transferTo(String transferDestination);
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    @Override public String toString(){return "Line " + Short.toString(id());}
    /**
     * Accepts an int so that out-of-range ids are rejected instead of wrapping. For example, 256
     * would become 0 as an unsigned char. Valid ids are 0..255.
     */
    public void goForeground(int analogChannelId) throws NoSuchElementException
    {
        // The native id is an unsigned char, so check the range before narrowing
        if (analogChannelId < 0 || analogChannelId > 255)
            throw new NoSuchElementException("analogChannelId out of bounds");
        goForeground((short) analogChannelId);
    }

    /**
     * Play the given tone on this line.
     *
     * @param tone the tone to play
     * @see Line#stopTone()
     */
    public void playTone(VoiceEngine.Tone tone) {playTone(tone.toCpp());}
    /**
     * The public playTone converts the Java enum with toCpp() before calling this method.
     */
    private native void playTone(@ByRef VoiceEngine._Tone tone);
    /**
     * Place this line in the foreground on the given analog channel.
     * @param analogChannelId see PhoneLineHandler.getAnalogChannel()
     * @see PhoneLineHandler#getAnalogChannel(short)
     */
    private native void goForeground(@Cast("unsigned char") short analogChannelId);
}
