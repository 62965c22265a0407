/*
 * Carries two line IDs, the first in the base class and the second here; the second's default of
 * -1 is always overwritten.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallMergeCallUIEvent extends LineIDEvent {
    private int lineID2 = -1;
    
    public CallMergeCallUIEvent(int lineID, int lineID2) {
        super(lineID);
        this.lineID2 = lineID2;
    }
    
    public int getLineID2() {
        return lineID2;
    }
}
