/*
 * Keeps the push-notification token and registers it with the app's API for the signed-in user.
 * onTokenRefresh fetches the new token, stores it in default shared preferences under
 * "firebase_id" and registers it; the static sendRegistrationToServer(Context) later reads that
 * stored value to register again. Both paths build the parameters through setupAddl on a new
 * thread and skip the call when it returns an empty string.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.User;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";


    /**
     * Called when the InstanceID token is updated. Stores the new token and
     * sends it to the server.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Stored under the key that the static sendRegistrationToServer reads.
        prefs.edit().putString("firebase_id", refreshedToken).apply();

        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Registers the push token with the server for the current user.
     *
     * @param token The new token.
     */
    public void sendRegistrationToServer(final String token) {
        // Runs on a new thread so the API call does not block the caller; this path calls
        // getApiData, while the static path calls getApiJSONObjectData.
        new Thread(new Runnable() {
            @Override
            public void run(){
                String object = "push";
                String action = "create";
                String addl =  setupAddl(token);
                if(!addl.equals("")){
                    SNAPApplication.getApiData(object, action, addl);
                }
            }
        }).start();
    }

    public static void sendRegistrationToServer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the empty default makes setupAddl return an empty string, so no
        // request is sent.
        final String token = prefs.getString("firebase_id", "");
        new Thread(new Runnable() {
            @Override
            public void run(){
                String object = "push";
                String action = "create";
                String addl =  setupAddl(token);
                if(!addl.equals("")){
                    Log.d(TAG, "Registering push token");
                    SNAPApplication.getApiJSONObjectData(object, action, addl);
                }
            }
        }).start();
    }

    private static String setupAddl(String token){
        String addl = "";
        if(token != null && !token.equals("") && User.user != null && !"".equals(User.user.getAorUsername()) && !"".equals(User.user.getAorDomainName())){
            String device = "sip:" + User.user.getAorUsername() + "@" + User.user.getAorDomainName();
            addl = "device=" + device + "&user=" + User.getUsername() + "&domain=" + User.getDomain() + "&device_token=" + token + "&network=firebase";
        }
        return addl;
    }
}
