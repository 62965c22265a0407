/*
 * Reports whether Wi-Fi or mobile data is available through ConnectivityManager, preferring Wi-Fi
 * when both are.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    public enum NetworkType {
        WIFI,
        MOBILE,
        NONE;
    }

    public static NetworkType getConnectedNetworkType(Context context) {
        NetworkType type = NetworkType.NONE;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Uses isAvailable rather than a connected check, and the Wi-Fi test comes first, so
        // mobile is reported only when Wi-Fi is absent or unavailable.
        if (wifi != null && wifi.isAvailable()) {
            AppLog.d(TAG, "using wifi network");
            type = NetworkType.WIFI;

        } else if (mobile != null && mobile.isAvailable()) {
            AppLog.d(TAG, "using mobile network");
            type = NetworkType.MOBILE;

        } else {
            AppLog.d(TAG, "network not connected or unknown type");
            type = NetworkType.NONE;
        }
        return type;
    }
}
