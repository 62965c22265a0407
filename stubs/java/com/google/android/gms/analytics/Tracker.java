/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Play Services Analytics).
 * No served version of play-services-analytics holds this class, so this file stands in for it
 * with only the members the app calls: setScreenName(String) and send(Map). Each hit is written
 * to the log with the current screen name; nothing goes over the network.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        Log.d(TAG, "hit " + hit);
    }
}
