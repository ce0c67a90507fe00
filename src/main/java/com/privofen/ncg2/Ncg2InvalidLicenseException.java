/*
 * Reports an invalid license with an error code plus the content id, content path and a detail;
 * getMessage appends those three to the base message, each bracketed on its own line.
 */
package com.privofen.ncg2;

class Ncg2InvalidLicenseException extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	private String contentId;
	private String contentPath;
	private String detail;

	public Ncg2InvalidLicenseException(String detailMessage, int errorCode, String contentId, String contentPath, String detail) {
		super(detailMessage, errorCode);
		this.contentId = contentId;
		this.contentPath = contentPath;
		this.detail = detail;
	}

	@Override
	public String getMessage() {
		return String.format("%s\nCID : [%s]\nPath : [%s]\nDetail : [%s]", super.getMessage(), contentId, contentPath, detail);
	}
}
