package com.garnelio.service;

import android.content.Intent;

/**
 * Brand hook for the intent behind the ongoing notification.
 */
public class NotificationIntent {

    /**
     * Returns null, so the notification opens the main screen.
     */
    public static Intent getOngoingNotificationIntent() {
        return null;
    }
}
