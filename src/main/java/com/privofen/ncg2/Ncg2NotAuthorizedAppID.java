/*
 * Reports an unauthorized application, with a fixed message and error code.
 */
package com.privofen.ncg2;

class Ncg2NotAuthorizedAppID extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2NotAuthorizedAppID() {
		super("This application is not authorized", -268433662);
	}
}
