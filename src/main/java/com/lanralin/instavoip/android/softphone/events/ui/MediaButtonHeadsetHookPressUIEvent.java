/*
 * Holds the Android KeyEvent given at construction and returns that same reference from
 * getKeyEvent.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

import android.view.KeyEvent;

public class MediaButtonHeadsetHookPressUIEvent {
    private KeyEvent keyEvent;

    public MediaButtonHeadsetHookPressUIEvent(KeyEvent event){
        this.keyEvent = event;
    }

    public KeyEvent getKeyEvent(){
        return keyEvent;
    }
}
