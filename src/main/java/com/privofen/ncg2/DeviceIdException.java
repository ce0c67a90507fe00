package com.privofen.ncg2;

/**
 * The stored device id could not be read or written. Unchecked, because DeviceManager reports it
 * from getDeviceID, which DeviceManagerEx declares without checked exceptions.
 */
class DeviceIdException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DeviceIdException(Throwable cause) {
		super(cause);
	}
}
