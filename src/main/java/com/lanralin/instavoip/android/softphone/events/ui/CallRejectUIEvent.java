/*
 * Carries only the line ID passed to its base class.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallRejectUIEvent extends LineIDEvent {
    
    public CallRejectUIEvent(int lineID) {
        super(lineID);
    }
}
