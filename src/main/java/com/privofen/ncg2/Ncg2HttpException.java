/*
 * Ncg2Exception for failed HTTP requests that keeps the URL and HTTP status beside the message.
 */
package com.privofen.ncg2;

import android.annotation.SuppressLint;

public class Ncg2HttpException extends Ncg2Exception {

	private static final long serialVersionUID = 1L;

	private String mUrl;
	private int mHttpErrorCode;

	public Ncg2HttpException(String url, String message, int httpErrorCode) {
		super(message, httpErrorCode);
		mUrl = url;
		mHttpErrorCode = httpErrorCode;
	}

	public int getHttpErrorCode() {
		return mHttpErrorCode;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String getMessage() {
		// Gives for example "Url : [u], Message : [Not Found], Code : [404]".
		return String.format("Url : [%s], Message : [%s], Code : [%d]", mUrl, super.getMessage(), mHttpErrorCode);
	}

	/**
	 * This form passes no code to the parent, so getErrorCode stays -1 while getHttpErrorCode
	 * holds the status.
	 */
	public Ncg2HttpException(Throwable cause, String url, String message, int httpErrorCode) {
		super(message, cause);
		mUrl = url;
		mHttpErrorCode = httpErrorCode;
	}

}
