package com.lanralin.instavoip.android.softphone.exception;

/**
 * Thrown when a SIP URI cannot be parsed.
 */
public class InvalidSipURIException extends Exception {

	public InvalidSipURIException() {
		super();
	}

}
