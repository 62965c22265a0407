/*
 * Reports whether the service is now connected (true) or disconnected (false); the flag is fixed
 * at construction.
 */
package com.lanralin.instavoip.android.softphone.events;

public class ServiceConnectedEvent {
    private boolean mServiceConnected;

    public ServiceConnectedEvent(boolean serviceConnected) {
        mServiceConnected = serviceConnected;
    }

    public boolean isConnected() {
        return mServiceConnected;
    }
}
