/*
 * Carries only the line ID passed to its base class.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallAnswerUIEvent extends LineIDEvent {
    
    public CallAnswerUIEvent(int lineID) {
        super(lineID);
    }
}
