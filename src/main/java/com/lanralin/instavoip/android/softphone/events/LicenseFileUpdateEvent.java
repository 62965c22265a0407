package com.lanralin.instavoip.android.softphone.events;

/**
 * Signals that the license file has changed.
 */
public class LicenseFileUpdateEvent {
}
