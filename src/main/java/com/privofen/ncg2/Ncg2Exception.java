/*
 * Checked exception for the SDK that carries a message or cause plus an integer error code.
 */
package com.privofen.ncg2;

/**
 * NCG 2.0 예외 클래스
 *
 *
 */
public class Ncg2Exception extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 with every constructor except the message-and-code one.
	 */
	protected int mErrorCode = -1;

	public Ncg2Exception() {
		super("Unknown Ncg2Exception");
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public Ncg2Exception(Throwable cause) {
	    super(cause);
	}

	public Ncg2Exception(String message, Throwable cause) {
	    super(message, cause);
	}

	public Ncg2Exception(String message) {
		super(message);
	}
	
	public Ncg2Exception(String message, int errorCode) {
		super(message);
	    this.mErrorCode = errorCode;
	}
}
