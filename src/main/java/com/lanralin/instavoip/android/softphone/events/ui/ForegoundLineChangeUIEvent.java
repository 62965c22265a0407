/*
 * Carries only the line ID passed to its base class.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class ForegoundLineChangeUIEvent extends LineIDEvent{
    

    public ForegoundLineChangeUIEvent(int lineID){
        super(lineID);
    }
}
