package com.lanralin.instavoip.android.softphone.events.ui;

/**
 * Asks for an account to be restarted; -1 means all accounts.
 */
public class AccountRestartUIEvent {
    private int mAccountID;

    public AccountRestartUIEvent(int accountID) {
        mAccountID = accountID;
    }

    public int getAccountID() {
        return mAccountID;
    }
}
