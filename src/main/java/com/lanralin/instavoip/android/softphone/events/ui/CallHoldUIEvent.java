/*
 * Carries a line ID plus a hold flag; the flag's false default is always replaced by the
 * constructor argument.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallHoldUIEvent extends LineIDEvent {
    boolean holdStatus = false;
    
    public CallHoldUIEvent(int LineID, boolean holdStatus) {
        super(LineID);
        this.holdStatus = holdStatus;
    }
    
    public boolean getHoldStatus() {
        return holdStatus;
    }
}
