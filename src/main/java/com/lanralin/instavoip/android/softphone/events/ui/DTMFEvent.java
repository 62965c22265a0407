/*
 * Carries a pressed dialpad key plus two flags, trackDuration and buttonDown. The one-argument
 * constructor sets both flags false; the three-argument form sets them as given, and the getters
 * return them unchanged.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

import com.lanralin.instavoip.android.softphone.dialpad.DialPadEnums;

public class DTMFEvent {
    private boolean trackDuration = false;
    private boolean buttonDown = false;
    private DialPadEnums keyPressed;

    public DTMFEvent(DialPadEnums key) {
        keyPressed = key;
        trackDuration = false;
        buttonDown = false;
    } 

    public DTMFEvent(DialPadEnums key, boolean trackDuration, boolean buttonDown) {
        keyPressed = key;
        this.trackDuration = trackDuration;
        this.buttonDown = buttonDown;
    }
    
    public DialPadEnums getKeyPressed() {
        return keyPressed;
    }

    public boolean isTrackDuration() {
        return trackDuration;
    }

    public boolean isButtonDown() {
        return buttonDown;
    }
}
