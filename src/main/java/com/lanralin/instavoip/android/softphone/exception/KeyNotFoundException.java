/*
 * Checked exception whose message is the fixed prefix plus the argument, e.g. "x" gives "Unable to
 * find data for provided key: x".
 */
package com.lanralin.instavoip.android.softphone.exception;

public class KeyNotFoundException extends Exception {
	private static final long serialVersionUID = -7833352737661629549L;

	public KeyNotFoundException(String detailedMessage) {
		super("Unable to find data for provided key: " + detailedMessage);
	}
}
