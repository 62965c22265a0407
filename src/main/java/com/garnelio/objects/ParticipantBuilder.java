package com.garnelio.objects;

import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.lanralin.instavoip.android.softphone.objects.SipURI;

/**
 * Brand hook that builds the participant of an incoming call.
 */
public class ParticipantBuilder {

    /**
     * The URI's user is the number and its display name the caller ID.
     */
    public static Participant buildParticipant(SipURI sipURI) {
        return new Participant(sipURI.getUser(), sipURI.getDisplayName());
    }
}
