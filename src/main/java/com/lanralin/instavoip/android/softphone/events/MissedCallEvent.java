/*
 * Wraps the CallStatusEvent of a missed call in its own event type, exposed both as a public field
 * and through getEvent.
 */
package com.lanralin.instavoip.android.softphone.events;

public class MissedCallEvent {
    public CallStatusEvent mEvent;
    public MissedCallEvent(CallStatusEvent event) {
        mEvent = event;
    }

    public CallStatusEvent getEvent() {
        return mEvent;
    }
}
