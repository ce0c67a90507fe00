/*
 * Reports a detected screen recorder, with a default message or the caller's own detail message.
 */
package com.privofen.ncg2;

class Ncg2DetectedScreenRecorder extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2DetectedScreenRecorder() {
		super("A screen recorder has been detected");
	}

	public Ncg2DetectedScreenRecorder(String detailMessage) {
		super(detailMessage);
	}
}
