/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID).
 * No served package holds the firebase-iid classes, so this file stands in for them with only the
 * members the app calls: getInstance() and getToken(). There is no Firebase server behind it: the
 * token is a random UUID made on this device once per install and kept in the SharedPreferences
 * file "firebase_iid_standin" (in memory only until a context is known; FirebaseInstanceIdService
 * hands over the application context when it is created). Push messages cannot reach it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_FILE = "firebase_iid_standin";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private Context context;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Gives the stand-in a context to keep the token in, and tells whether the token was made now.
     */
    synchronized boolean attach(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        boolean isNew = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(KEY_TOKEN, null) == null;
        getToken();
        return isNew;
    }

    public synchronized String getToken() {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String saved = prefs.getString(KEY_TOKEN, null);
            if (saved == null) {
                saved = token != null ? token : UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, saved).apply();
            }
            token = saved;
        } else if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
