package com.lanralin.instavoip.android.softphone.objects;

/**
 * How an account sends DTMF digits.
 */
public enum DTMFMode {
    DTMF_MODE_IN,
    DTMF_MODE_OUT,
    DTMF_MODE_IN_PREF,
    DTMF_MODE_OUT_PREF,
    DTMF_MODE_NONE,
    DTMF_MODE_SIP_INFO
}
