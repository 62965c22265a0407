/*
 * Carries only the line ID passed to its base class.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallSwitchLinesUIEvent extends LineIDEvent {
    
    public CallSwitchLinesUIEvent(int line) {
        super(line);
    }
}
