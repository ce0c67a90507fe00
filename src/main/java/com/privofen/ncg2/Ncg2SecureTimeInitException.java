/*
 * Reports a failed secure time initialization, passing a fixed message and error code.
 */
package com.privofen.ncg2;

class Ncg2SecureTimeInitException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2SecureTimeInitException() {
		super("Failed to initialize the secure time", -268433664);
	}
}
