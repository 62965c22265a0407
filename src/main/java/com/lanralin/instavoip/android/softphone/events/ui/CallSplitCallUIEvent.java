/*
 * Carries two line IDs, the first in the base class and the second here; the second's default of
 * -1 is always overwritten.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallSplitCallUIEvent extends LineIDEvent {
    private int lineID2 = -1;
    
    public CallSplitCallUIEvent(int lineID, int lineID2) {
        super(lineID);
        this.lineID2 = lineID2;
    }
    
    public int getLineID2() {
        return lineID2;
    }
}
