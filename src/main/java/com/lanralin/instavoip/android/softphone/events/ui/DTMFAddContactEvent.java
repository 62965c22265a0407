package com.lanralin.instavoip.android.softphone.events.ui;

/**
 * Asks for the number typed on the dial pad to be added to the contacts.
 */
public class DTMFAddContactEvent {
    private String mNumber;

    public DTMFAddContactEvent(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }
}
