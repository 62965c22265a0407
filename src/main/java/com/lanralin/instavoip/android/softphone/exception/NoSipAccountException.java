package com.lanralin.instavoip.android.softphone.exception;

/**
 * Thrown when an account has no SIP account mapping.
 */
public class NoSipAccountException extends Exception {

	public NoSipAccountException() {
		super();
	}

}
