/*
 * Carries the ConnectionMonitor network type seen after a connectivity change; the value is set
 * once in the constructor and has no setter.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.lanralin.instavoip.android.softphone.service.ConnectionMonitor;

public class NetworkTypeChangeEvent {

    private ConnectionMonitor.NetworkType networkType;

    public NetworkTypeChangeEvent(ConnectionMonitor.NetworkType type) {
        networkType = type;
    }

    public ConnectionMonitor.NetworkType getNetworkType() {
        return networkType;
    }

}
