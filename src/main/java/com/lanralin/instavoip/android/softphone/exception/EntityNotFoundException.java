package com.lanralin.instavoip.android.softphone.exception;

/**
 * Exception thrown when a requested entity is not found.
 */
public class EntityNotFoundException extends Exception {
	/**
	 * Checked, so every caller must catch or declare it; the message is passed on unchanged.
	 */
	public EntityNotFoundException(String detailMessage) {
		super(detailMessage);
	}

}
