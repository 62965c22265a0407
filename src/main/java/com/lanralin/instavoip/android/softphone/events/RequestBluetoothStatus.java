/*
 * Holds a requested Bluetooth status as an int code. isBluetoothOn is true only for
 * BLUETOOTH_STATUS_ON, so any other code, including unknown ones, reads as off.
 */
package com.lanralin.instavoip.android.softphone.events;

public class RequestBluetoothStatus {

    public static final int BLUETOOTH_STATUS_OFF = 0;
    public static final int BLUETOOTH_STATUS_ON = 1;

    private int mBluetoothStatus = BLUETOOTH_STATUS_OFF;

    public RequestBluetoothStatus(int bluetoothStatus) {
        mBluetoothStatus = bluetoothStatus;
    }

    public int getBluetoothStatus() {
        return mBluetoothStatus;
    }

    public boolean isBluetoothOn() {
        return (mBluetoothStatus == BLUETOOTH_STATUS_ON);
    }
}
