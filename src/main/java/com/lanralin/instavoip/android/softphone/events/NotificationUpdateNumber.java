package com.lanralin.instavoip.android.softphone.events;

/**
 * Carries the number shown on the notification.
 */
public class NotificationUpdateNumber {
    private int mNumber;

    public NotificationUpdateNumber(int number) {
        mNumber = number;
    }

    public int getNumber() {
        return mNumber;
    }
}
