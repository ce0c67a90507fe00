/*
 * Reports a modified device time, passing a fixed message and error code.
 */
package com.privofen.ncg2;

class Ncg2DeviceTimeModifiedException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2DeviceTimeModifiedException() {
		super("The device time has been modified", -268434362);
	}
}
