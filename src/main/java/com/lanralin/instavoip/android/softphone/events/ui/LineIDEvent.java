package com.lanralin.instavoip.android.softphone.events.ui;

/**
 * Base of the events that carry a line ID.
 */
public class LineIDEvent {
    protected int lineID;

    public LineIDEvent(int lineID) {
        this.lineID = lineID;
    }

    public int getLineID() {
        return lineID;
    }
}
