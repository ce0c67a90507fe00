/*
 * Reports a modified DRM database file, passing a fixed message and error code.
 */
package com.privofen.ncg2;

class Ncg2ModifiedDBFileInoException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2ModifiedDBFileInoException() {
		super("The DRM database file has been modified", -268434335);
	}
}
