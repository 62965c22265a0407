package com.lanralin.instavoip.android.softphone.events.ui;

import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.dialpad.DialerFragment;
import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import java.util.HashMap;

/**
 * The Class PlaceCallUIEvent contains information neccessary for making a phone call
 */
public class PlaceCallUIEvent {

    /**
     * The participant.
     */
    private Participant mParticipant;

    /**
     * Stays null until a header is added or set, so getAdditionalHeaders can return null.
     */
    private HashMap<String, String> additionalHeaders = null;

    /**
     * Instantiates a new place call ui event.
     *
     * @param full_number the full_number
     */
    public PlaceCallUIEvent(String full_number) {
        // Building the event also overwrites the shared static last-dialed number with the
        // unformatted form.
        DialerFragment.mLastDialed = FormatPhoneNumber.removeFormat(full_number);
        this.mParticipant = new Participant(DialerFragment.mLastDialed, "");
    }

    public PlaceCallUIEvent(Contact contact) {
        // contact is dereferenced here, so a null contact throws before the participant is built.
        DialerFragment.mLastDialed = FormatPhoneNumber.removeFormat(contact.getNumber());
        this.mParticipant = new Participant(contact);
    }

    /**
     * Gets the participant associated with the call.
     *
     * @return the participant
     */
    public Participant getParticipant() {
        return mParticipant;
    }

    /**
     * Sets the participant associated with the call.
     *
     * @param participant the participant
     */
    public void setParticipant(Participant participant){
        this.mParticipant = participant;
    }

    /**
     * Replaces any earlier headers and keeps the caller's map, so later addHeader calls write into
     * it.
     */
    public void setAdditionalHeaders(HashMap<String, String> headers) {
        additionalHeaders = headers;
    }

    public void addHeader(String header, String value) {
        if (additionalHeaders == null)
            additionalHeaders = new HashMap<>();

        // A repeated header name overwrites the earlier value.
        additionalHeaders.put(header, value);
    }

    public void addHeaders(HashMap<String, String> headers) {
        if (additionalHeaders == null)
            additionalHeaders = new HashMap<>();

        additionalHeaders.putAll(headers);
    }

    public HashMap<String, String> getAdditionalHeaders() {
        return this.additionalHeaders;
    }
}
