package com.lanralin.instavoip.android.softphone;

/**
 * Defaults for the R.raw.phone properties, used when a key is missing.
 */
public class AppConstants {

    // Boolean properties
    public static final boolean DEFAULT_WARN_USER_BEFORE_EXIT = true;
    public static final boolean DEFAULT_USE_INTERNATIOINAL_DIALPAD_BUTTONS = false;
    public static final boolean DEFAULT_USE_DEVICE_RINGTONE = true;

    // Integer properties
    public static final int DEFAULT_MAX_ENABLED_VOIP_ACCOUNTS = 1;
    public static final int DEFAULT_NUMBER_OF_PHONE_LINES = 2;
    public static final int DEFAULT_NUMBER_OF_ANALOG_CHANNELS = 1;
}
