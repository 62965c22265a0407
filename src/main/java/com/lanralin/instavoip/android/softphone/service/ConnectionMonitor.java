/*
 * Tracks the device's active network from connectivity broadcasts. It keeps the last seen type,
 * local IP address and no-connectivity flag in static fields that any caller can read. onReceive
 * posts a NetworkTypeChangeEvent when the network type changes, and an AccountRestartUIEvent when
 * the type stays the same but the address changes. getConnectionType maps the stored Android type
 * to NetworkType, querying ConnectivityManager itself only while no type has been stored yet.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.lanralin.instavoip.android.softphone.events.NetworkTypeChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AccountRestartUIEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.SNAPApplication;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Detects and broadcasts network connection changes.
 */
public class ConnectionMonitor extends BroadcastReceiver {
    public enum NetworkType {MOBILE, WIFI, NONE, ETHERNET}

    private static String TAG = "ConnectionMonitor";

    /**
     * -1 marks that no type has been recorded. The value is set only by getConnectionType's first
     * query and by onReceive, and is not reset when connectivity drops.
     */
    private static int connectionType = -1;
    /**
     * Empty means no address is known, either before the first broadcast or after a disconnect.
     */
    private static String address = "";
    private static boolean noConnectivity = false;

    public static int getAndroidConnectionType()
    {
        return connectionType;
    }

    public static String getCurrentAddress() {
        return address;
    }

    public static boolean isNoConnectivity() {
        return noConnectivity;
    }

    public static NetworkType getConnectionType(Context context) {
        // The lookup is cached: once connectionType holds a type, later calls reuse it and only
        // onReceive changes it. With no active network, getActiveNetworkInfo returns null, and the
        // caught exception leaves -1, which maps to NONE.
        if (connectionType == -1) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null)
            {
                try {
                    connectionType = cm.getActiveNetworkInfo().getType();
                }
                catch(NullPointerException e)
                {
                    AppLog.w(TAG, "Null pointer caught while getting network type", e);
                }
            }
        }

        NetworkType networkType;

        if (connectionType == ConnectivityManager.TYPE_WIFI) {
            networkType = NetworkType.WIFI;

        } else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
            networkType = NetworkType.MOBILE;

        } else if (connectionType == ConnectivityManager.TYPE_ETHERNET) {
            networkType = NetworkType.ETHERNET;

        } else {
            // Any other Android network type, for example Bluetooth, also maps to NONE.
            networkType = NetworkType.NONE;
        }

        return networkType;
    }

    public void onReceive(Context context, Intent intent) {
        AppLog.d(TAG,"Entering onReceive");

        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // case: broadcast intent does not do something we care about
            AppLog.d(TAG,"Action does not relate to connectivity, returning");
            return;
        }
        else {
            // The extra defaults to false, so a broadcast without it is treated as connected.
            noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity == false) {
                // case: connectivity is established
                Log.i(TAG, "Connectivity!");

                // request active network info
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
                // Returning here leaves type and address untouched, so the next broadcast compares
                // against the older values.
                if (netInfo == null) {
                    // case: unable to detect special connection properties
                    AppLog.d(TAG,"No active network returned from ConnectivityManager, returning");
                    return;
                }

                int newConnectionType = netInfo.getType();

                // process information regarding the current connectivity
                if ((newConnectionType == ConnectivityManager.TYPE_WIFI) ||
                    (newConnectionType == ConnectivityManager.TYPE_MOBILE) ||
                    (newConnectionType == ConnectivityManager.TYPE_ETHERNET)) {
                    String newAddress = "";

                    if (newConnectionType == ConnectivityManager.TYPE_WIFI) {
                        AppLog.d(TAG,"Wifi detected");
                        WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
                        // Formatter.formatIpAddress turns the integer Wi-Fi address into dotted
                        // IPv4 text.
                        int ipAddress = myWifiInfo.getIpAddress();
                        newAddress = Formatter.formatIpAddress(ipAddress);
                    }
                    else if (newConnectionType == ConnectivityManager.TYPE_ETHERNET) {
                        AppLog.d(TAG,"ethernet detected");
                        newAddress = GetLocalIpAddress();
                    }
                    else if (newConnectionType == ConnectivityManager.TYPE_MOBILE) {
                        AppLog.d(TAG, "mobile detected");
                        newAddress = GetLocalIpAddress();
                    }
                    else {
                        AppLog.e(TAG,"Holy smokes Batman, an unknown network type was detected");
                    }

                    // determine whether this is a new connectivity type or same type, new address
                    if (newConnectionType != connectionType) {
                        // case: the connectivity type has changed
                        AppLog.d(TAG, "Network connection type changed");
                        AppLog.d(TAG, "Network Info: " + connMgr.getActiveNetworkInfo().toString());
                        SNAPApplication.trackBreadcrumb("Network connection type changed. Info: " + connMgr.getActiveNetworkInfo().toString());
                        // The type is stored before getConnectionType is called, so the posted
                        // event reflects the new type. A type change updates the address but posts
                        // no restart request.
                        connectionType = newConnectionType;
                        EventBus.getDefault().post(new NetworkTypeChangeEvent(getConnectionType(context)));

                        address = newAddress;
                    }
                    else {
                        // case: network type remained the same, did the address change
                        // was there a previous connection
                        if (!newAddress.equals("") && (!address.equals(newAddress))) {
                            // case: connection changed addresses
                            // log out info about the change
                            AppLog.e(TAG, "New Address: " + newAddress + "; Old Address: " + address);
                            AppLog.e(TAG, "Network Info: " + connMgr.getActiveNetworkInfo().toString());
                            // request a restart of the phone account
                            EventBus.getDefault().post(new AccountRestartUIEvent(-1));
                            // A disconnect clears address but keeps connectionType, so a reconnect
                            // on the same type lands in this branch. For example, Wi-Fi at one
                            // address, a drop, then Wi-Fi at that same address compares the
                            // cleared address with the new one and requests a restart. An empty
                            // new address never triggers one.
                            address = newAddress;
                        }
                    }
                }
            } else {
                // case: connectivity disconnected
                Log.w(TAG, "No Connectivity!");
                address = "";
                AppLog.d(TAG,"No connection detected, clearing address");
            }

            AppLog.d(TAG,"Exiting onReceive");
        }
    }

    /**
     * Returns the first non-loopback address found across all interfaces in enumeration order,
     * which may be IPv4 or IPv6. It returns an empty string when none exists or when listing the
     * interfaces throws.
     */
    private String GetLocalIpAddress() {
        String ip = "";

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ip = inetAddress.getHostAddress().toString();
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
        }

        return ip;
    }
}
