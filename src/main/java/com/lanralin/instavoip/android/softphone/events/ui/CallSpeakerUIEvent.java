/*
 * Unlike the line events beside it, carries no line ID, only a speaker flag set at construction.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallSpeakerUIEvent {
    boolean speakerState = false;
    
    public CallSpeakerUIEvent(boolean speaker) {
        speakerState = speaker;
    }
    
    public boolean getSpeakerState() {
        return speakerState;
    }
}
