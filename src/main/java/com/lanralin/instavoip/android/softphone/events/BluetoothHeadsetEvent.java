/*
 * Reports a Bluetooth headset connecting or disconnecting, and building it also sets the static
 * connection flag in BluetoothHeadsetUtils. Creating the event therefore changes that shared state
 * before any receiver sees it.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.lanralin.instavoip.android.softphone.service.BluetoothHeadsetUtils;

public class BluetoothHeadsetEvent {

    private static final String TAG = "BluetoothHeadsetEvent";

    private boolean mConnected = false;

    public BluetoothHeadsetEvent(boolean connected) {
        if (connected) {
            BluetoothHeadsetUtils.bluetoothHeadsetConnected = true;
        } else {
            BluetoothHeadsetUtils.bluetoothHeadsetConnected = false;
        }
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
