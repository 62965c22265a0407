/*
 * Carries a line ID plus a keypad-enabled flag; the constructor always overwrites the flag's false
 * default.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallKeypadUIEvent extends LineIDEvent {
    boolean keypadEnabled = false;
    
    public CallKeypadUIEvent(int lineID, boolean enabled) {
        super(lineID);
        keypadEnabled = enabled;
    }
    
    public boolean getKeypadEnabled() {
        return keypadEnabled;
    }
}
