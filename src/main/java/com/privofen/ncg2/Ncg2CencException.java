/*
 * A public Ncg2Exception subtype that carries only the caller's detail message.
 */
package com.privofen.ncg2;

public class Ncg2CencException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2CencException(String detailMessage) {
		super(detailMessage);
	}
}
