/*
 * Refuses content on a rooted device, passing a fixed message and error code.
 */
package com.privofen.ncg2;

class Ncg2DetectedRootingDeviceException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2DetectedRootingDeviceException() {
		super("A rooted device is not allowed for this content", -268435194);
	}
}
