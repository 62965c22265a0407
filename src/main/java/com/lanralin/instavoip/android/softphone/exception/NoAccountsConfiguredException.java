package com.lanralin.instavoip.android.softphone.exception;

/**
 * Thrown when no account is configured.
 */
public class NoAccountsConfiguredException extends Exception {

	public NoAccountsConfiguredException() {
		super();
	}

}
