/*
 * Reports a file that is not an NCG file, naming its path.
 */
package com.privofen.ncg2;

class Ncg2InvalidNcgFileException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2InvalidNcgFileException(String path) {
		super("Not an NCG file : " + path);
	}
}
