/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play Services Analytics).
 * No served version of play-services-analytics holds this class (the 17.x AAR has only 3 classes),
 * so this file stands in for it with only the members the app calls: getInstance(Context) and
 * newTracker(int). The tracker it returns logs its hits; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId the tracker configuration resource; the stand-in reads nothing from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
