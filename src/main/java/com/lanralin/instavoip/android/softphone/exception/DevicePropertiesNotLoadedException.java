package com.lanralin.instavoip.android.softphone.exception;

/**
 * Unchecked: thrown when the device database holds no device list.
 */
public class DevicePropertiesNotLoadedException extends RuntimeException {

	public DevicePropertiesNotLoadedException() {
		super();
	}

}
