/*
 * Reports a corrupt license database, with a fixed message and error code.
 */
package com.privofen.ncg2;

class Ncg2CorruptRODBException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2CorruptRODBException() {
		super("The license database is corrupt", -268434331);
	}
}
