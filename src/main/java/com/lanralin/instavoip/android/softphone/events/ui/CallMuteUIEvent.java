/*
 * Carries a line ID plus a mute flag; the constructor always overwrites the flag's false default.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallMuteUIEvent extends LineIDEvent {
    boolean muteState = false;
    
    public CallMuteUIEvent(int lineID, boolean mute) {
        super(lineID);
        muteState = mute;
    }
    
    public boolean getMuteState() {
        return muteState;
    }
}
