/*
 * Turns Bluetooth headset, SCO audio and adapter state callbacks into EventBus events, updating
 * the inherited connection flags as it goes.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lanralin.instavoip.android.softphone.events.BluetoothHeadsetEvent;
import com.lanralin.instavoip.android.softphone.events.RequestBluetoothStatus;

import de.greenrobot.event.EventBus;

public class BluetoothLocal extends BluetoothHeadsetUtils {

    private static final String TAG = "BluetoothLocal";

    public BluetoothLocal(Context context) {
        super(context);
    }

    public void onHeadsetDisconnected() {
        // Headset events are sticky, so late subscribers see the current headset state; the event
        // is posted before the flag changes.
        EventBus.getDefault().postSticky(new BluetoothHeadsetEvent(false));
        bluetoothHeadsetConnected = false;
    }

    public void onHeadsetConnected() {
        EventBus.getDefault().postSticky(new BluetoothHeadsetEvent(true));
        bluetoothHeadsetConnected = true;
    }

    public void onScoAudioDisconnected() {
        // SCO audio changes reach subscribers only while a headset is connected, reusing the
        // headset event. The audio flag is updated either way.
        if (bluetoothHeadsetConnected) {
            EventBus.getDefault().postSticky(new BluetoothHeadsetEvent(false));
        }
        bluetoothAudioConnected = false;
    }

    public void onScoAudioConnected() {
        if (bluetoothHeadsetConnected) {
            EventBus.getDefault().postSticky(new BluetoothHeadsetEvent(true));
        }
        bluetoothAudioConnected = true;
    }

    public void onAdapterChange(int state) {
        // status 1 means the adapter is on, 0 means it is off
        switch (state) {
            // Intermediate adapter states such as turning on or turning off match no case and post
            // nothing.
            case BluetoothAdapter.STATE_ON:
                EventBus.getDefault().post( new RequestBluetoothStatus(1));
                break;
            case BluetoothAdapter.STATE_OFF:
                EventBus.getDefault().post( new RequestBluetoothStatus(0));
                break;
        }
    }
}
