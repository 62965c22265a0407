package com.lanralin.instavoip.android.softphone.objects;

/**
 * Direction of a call, and its outcome once the call has ended.
 */
public enum CallTypes {
    INBOUND,
    OUTBOUND,
    INBOUND_ANSWERED,
    OUTBOUND_CONNECTED,
    INBOUND_MISSED,
    OUTBOUND_NOT_ANSWERED
}
