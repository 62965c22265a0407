/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID).
 * No served package holds the firebase-iid classes, so this file stands in for the service base
 * with only what the app uses: an android.app.Service whose onTokenRefresh() subclasses override.
 * With no Firebase server, the token is the local one of FirebaseInstanceId (a random UUID made
 * once per install); onTokenRefresh() is called when the service is created and that token has
 * just been made, as Firebase does when it first issues a token.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        if (FirebaseInstanceId.getInstance().attach(this)) {
            onTokenRefresh();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
