/*
 * Reports the missing permission to read phone state; fixed message, no code.
 */
package com.privofen.ncg2;

class Ncg2ReadPhoneStateException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2ReadPhoneStateException() {
		super("The permission to read the phone state is required");
	}
}
