/*
 * Reports that an external display is not allowed; only a fixed message is passed.
 */
package com.privofen.ncg2;

class Ncg2DetectedExternalDisplayException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2DetectedExternalDisplayException() {
		super("An external display is not allowed for this content");
	}
}
