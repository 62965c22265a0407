package com.lanralin.instavoip.android.softphone.objects;

/**
 * SIP transport of an account. AUTO lets the engine choose.
 */
public enum TransportType {
    AUTO,
    UDP,
    TCP,
    TLS
}
