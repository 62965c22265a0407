package com.lanralin.snapmobileandroid.utilities.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanralin.snapmobileandroid.SNAPApplication;

import java.util.List;

/**
 * Contains utility functionality for getting locational information to determine the correct country code to be used.
 * The country code is used for auto-formatting phone numbers to include country code and local area code.
 */
public class LocalizationHelper {

    private static final String TAG = "LocalizationHelper";
    private static LocationManager mLocationManager;

    /**
     * Retrieves country code based on the location of the device.
     * - Defaults to SIM card
     * - If Geolocation is enabled, it finds the location using the location providers available (GPS, Network, etc.)
     * @param context Context from which the method is called.
     */
    public static void setupCountryCode(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Geolocation is used only when the preference is set. Its default is false.
        boolean useGeolocation = sp.getBoolean("geolocation.enable", false);
        if (!useGeolocation) {
            setDefaultCountryCode(context);
        } else {
            // Any failure falls back to the SIM/locale path. This covers no location fix (userLoc
            // is null), no geocoder service, and an empty address list (get(0) throws).
            try {
                // First try to use last known location
                Location userLoc = getLastKnownLocation(context);

                // Reverse geocode location to get country code
                Geocoder geo = new Geocoder(context);
                Log.d(TAG, "User location: Lat" + userLoc.getLatitude() + " Lon" + userLoc.getLongitude());
                List<Address> loc;
                loc = geo.getFromLocation(userLoc.getLatitude(), userLoc.getLongitude(),
                        1);

                SNAPApplication.countryCode = loc.get(0).getCountryCode();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error retrieving geolocation country code!");
                setDefaultCountryCode(context);
            }
        }
        // Runs after both branches, so the logged value is always the final one.
        SNAPApplication.trackBreadcrumb("Country Code: " + SNAPApplication.countryCode);
        Log.d(TAG, "Country Code: " + SNAPApplication.countryCode);
    }

    /**
     * Sets the country code from the SIM card if geolocation is not used.
     * - If a SIM is not available, country code is set from device locale.
     * @param context Context from which the method is called.
     */
    public static void setDefaultCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager, countryCode keeps whatever value it held before, and the
        // checks below then apply to it.
        if (tm != null)
            SNAPApplication.countryCode = tm.getSimCountryIso();
        // If SIM country code is null, use user's locale country code
        if (SNAPApplication.countryCode == null || SNAPApplication.countryCode.equals(""))
            SNAPApplication.countryCode = context.getResources().getConfiguration().locale.getCountry();
        // If locale country code is still null, default to "US"
        if (SNAPApplication.countryCode == null || SNAPApplication.countryCode.equals(""))
            SNAPApplication.countryCode = "US";
    }

    /**
     * Returns the best current location based off network or GPS.
     * @param context Context from which the method is called.
     * @return Location object representing the best location.
     */
    private static Location getLastKnownLocation(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only providers that are currently enabled are queried.
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A smaller accuracy value is a tighter radius, so the most precise cached fix wins.
            // Returns null when no provider has a fix.
            if (bestLocation == null
                    || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }
}
