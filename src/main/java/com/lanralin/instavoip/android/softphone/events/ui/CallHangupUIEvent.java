/*
 * Carries only the line ID passed to its base class.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallHangupUIEvent extends LineIDEvent {
    
    public CallHangupUIEvent(int lineID) {
        super(lineID);
    }
}
