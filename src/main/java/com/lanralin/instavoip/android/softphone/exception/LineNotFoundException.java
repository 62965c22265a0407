package com.lanralin.instavoip.android.softphone.exception;

/**
 * Thrown when a line cannot be found.
 */
public class LineNotFoundException extends Exception {

	public LineNotFoundException() {
		super();
	}

}
