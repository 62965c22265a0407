/*
 * Turns media-button broadcasts into app events: a headset-hook press is posted on the default
 * EventBus as MediaButtonHeadsetHookPressUIEvent. The play key is ignored, and voice-command
 * broadcasts are only logged.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanralin.instavoip.android.softphone.events.ui.MediaButtonHeadsetHookPressUIEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import de.greenrobot.event.EventBus;

public class RemoteControlReceiver extends BroadcastReceiver {

    public final static String TAG = "RemoteControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // This holds the name of the extra key, not the key event, so the log shows only that
            // constant.
            final String keyEvent = Intent.EXTRA_KEY_EVENT;
            AppLog.d(TAG, "KeyEvent: " + keyEvent) ;
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Keys other than play and headset hook are dropped without any action.
            if(KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
                // Play key is ignored
            } else if(KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) {
                EventBus.getDefault().post(new MediaButtonHeadsetHookPressUIEvent(event));
            }
        } else if (Intent.ACTION_VOICE_COMMAND.equals(intent.getAction())) {
            final String keyEvent = Intent.EXTRA_KEY_EVENT;
            AppLog.d(TAG, "KeyEvent: "  + keyEvent);
         }
    }
}
