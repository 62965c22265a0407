/*
 * Signals that the line with the given ID became the foreground line; the ID is kept by
 * LineIDEvent.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.lanralin.instavoip.android.softphone.events.ui.LineIDEvent;

public class ForegroundLineChangeEvent extends LineIDEvent {
    public ForegroundLineChangeEvent(int lineID) {
        super(lineID);
    }
}
