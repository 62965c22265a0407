/*
 * Carries an engine account's registration status or error from the callback layer to subscribers,
 * which check isError() to learn which getter holds the value.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.minovex.instavoip.callmgr.Account;

/**
 * Registration status or error of an engine account. Exactly one of status and error is set.
 */
public class AccountStatusChangeEvent {
    private int mAccountID;
    private Account.Status mStatus = null;
    private Account.Error mError = null;

    public AccountStatusChangeEvent(int accountID, Account.Status status) {
        mAccountID = accountID;
        mStatus = status;
    }

    public AccountStatusChangeEvent(int accountID, Account.Error error) {
        mAccountID = accountID;
        mError = error;
    }

    public int getAccountID() {
        return mAccountID;
    }

    public Account.Status getStatus() {
        return mStatus;
    }

    public Account.Error getError() {
        return mError;
    }

    /**
     * Depends only on mError: a status event, or an error event built with a null error, returns
     * false, and the latter has both getters null.
     */
    public boolean isError() {
        return mError != null;
    }
}
