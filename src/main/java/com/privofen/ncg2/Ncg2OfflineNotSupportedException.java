/*
 * Ncg2Exception subtype that checkLicense throws for OfflineNotSupported. The no-argument form
 * carries a fixed message and error code, and the other constructors pass their arguments straight
 * to the parent.
 */
package com.privofen.ncg2;

class Ncg2OfflineNotSupportedException extends Ncg2Exception{
	private static final long serialVersionUID = 4983784890063341278L;
	
	public Ncg2OfflineNotSupportedException(){
		super("The policy is set not to support offline", -268433664);
	}

	public Ncg2OfflineNotSupportedException(Throwable cause) {
		super(cause);
	}

	public Ncg2OfflineNotSupportedException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public Ncg2OfflineNotSupportedException(String detailMessage) {
		super(detailMessage);
	}
	
	public Ncg2OfflineNotSupportedException(String detailMessage, int errorCode){
		super(detailMessage, errorCode);
	}
}
