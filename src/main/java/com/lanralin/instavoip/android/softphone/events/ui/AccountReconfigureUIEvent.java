package com.lanralin.instavoip.android.softphone.events.ui;

/**
 * Asks for the accounts to be reconfigured and restarted.
 */
public class AccountReconfigureUIEvent {
}
