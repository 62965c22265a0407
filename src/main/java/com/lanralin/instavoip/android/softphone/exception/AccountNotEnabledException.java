package com.lanralin.instavoip.android.softphone.exception;

/**
 * Thrown when the chosen account is not enabled.
 */
public class AccountNotEnabledException extends Exception {

	public AccountNotEnabledException() {
		super();
	}

}
