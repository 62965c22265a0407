package com.lanralin.instavoip.android.softphone.exception;

/**
 * Thrown while the VoIP service is not bound.
 */
public class IVServiceNotConnectedException extends Exception {

	public IVServiceNotConnectedException() {
		super();
	}

}
