/*
 * Holds shared constant values: call-type codes 0 to 2, the voicemail type strings that
 * VoicemailHelper sends as the API's type parameter, UI config and preference key names, and a
 * date-time pattern.
 */
package com.lanralin.snapmobileandroid.utilities;

public class AppConstants {

    // Constants

    public static final int CALL_TYPE_SIP = 0;
    public static final int CALL_TYPE_CELL = 1;
    public static final int CALL_TYPE_PROMPT = 2;

    /**
     * VoicemailHelper compares types against VOICEMAIL_NEW to choose between the new and saved
     * lists, offsets and redraw flags.
     */
    public static final String VOICEMAIL_NEW = "vmail/new";
    public static final String VOICEMAIL_SAVED = "vmail/save";

    // Strings
    public static final String UI_CONFIG_ANDROID_ENABLED = "MOBILE_ANDROID_ENABLED";
    public static final String UI_CONFIG_ANDROID_DISABLED_ERROR_MESSAGE = "MOBILE_ANDROID_DISABLED_ERROR_MESSAGE";
    public static final String UI_CONFIG_ANSWERING_RULES = "MOBILE_ANDROID_ENABLE_ANSWERING_RULES";
    public static final String UI_CONFIG_GREETING_RECORD = "MOBILE_ANDROID_ENABLE_GREETING_RECORD";

    public static final String DELETE = "delete";
    public static final String UPDATE = "update";

    public static final String RUN_IN_BACKGROUND = "run_in_background";
    public static final String WIFI_DIALOG_DISABLED = "wifi_dialog_disabled";
    public static final String USE_MOBILE_DATA = "use_mobile_data";
    public static final String CALL_PROMPT_DISABLED = "call_prompt_disabled";
    public static final String FIREBASE_ID = "firebase_id";

    // Datetimeformats
    public static final String MYSQL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final boolean DefaultSpeakerMode = false;
}
