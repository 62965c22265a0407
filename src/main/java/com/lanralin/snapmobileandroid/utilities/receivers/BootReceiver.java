/*
 * Starts IVService through a wakeful start once the device finishes booting, unless auto-start has
 * been turned off in the default shared preferences.
 */
package com.lanralin.snapmobileandroid.utilities.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lanralin.instavoip.android.softphone.service.IVService;

public class BootReceiver extends WakefulBroadcastReceiver{

	final String TAG = "BootReceiver";

    @Override
	public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A preference that was never saved counts as enabled, so the service starts on boot by
        // default.
        boolean autoStart = sp.getBoolean("autostart.enable", true);

        if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) && autoStart) {
			Intent startSNAPServiceIntent = new Intent(context, IVService.class);
            startSNAPServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Holds a wake lock until the service calls completeWakefulIntent with this intent.
			startWakefulService(context, startSNAPServiceIntent);
		}
	}
}
