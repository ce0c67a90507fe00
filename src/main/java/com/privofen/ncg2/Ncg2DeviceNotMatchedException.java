/*
 * Reports that this device model is not allowed; fixed message only.
 */
package com.privofen.ncg2;

class Ncg2DeviceNotMatchedException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2DeviceNotMatchedException() {
		super("This device model is not allowed");
	}
}
