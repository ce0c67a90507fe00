/*
 * An Ncg2Exception subtype that carries only the caller's detail message.
 */
package com.privofen.ncg2;

class Ncg2FatalException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2FatalException(String detailMessage) {
		super(detailMessage);
	}
}
