/*
 * Unchecked, so the line-to-line transfer constructor can throw it undeclared.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class InvalidTransferException extends RuntimeException {
	private static final long serialVersionUID = 3210129889076966744L;

	public InvalidTransferException(String message) {
		super(message);
	}

}
