/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had: texts for the error
 * codes the stand-in core returns.
 */
package com.privofen.ncg.jni;

public class Ncg2CoreErrorCode {
	public static final int NETWORK_ERROR = -268435192;
	public static final int SERVER_ERROR = -268427261;
	public static final int FILE_OPEN_ERROR = -268427264;
	public static final int LICENSE_NOT_EXIST = -268434410;
	public static final int LICENSE_NOT_FOUND_TO_REMOVE = -268433887;
	public static final int APP_NOT_AUTHORIZED = -268433662;
	public static final int DECRYPTION_ERROR = -268435440;
	public static final int INVALID_PARAMETER = -268435455;

	public static String getErrorMsgFromErrCode(int errorCode) {
		switch (errorCode) {
			case 0: return "Success";
			case NETWORK_ERROR: return "Network error";
			case SERVER_ERROR: return "The server answered with an error";
			case FILE_OPEN_ERROR: return "Cannot open the file";
			case LICENSE_NOT_EXIST: return "No license for the content";
			case LICENSE_NOT_FOUND_TO_REMOVE: return "No license to remove";
			case APP_NOT_AUTHORIZED: return "The application is not authorized";
			case DECRYPTION_ERROR: return "Cannot decrypt";
			case INVALID_PARAMETER: return "Invalid parameter";
			default: return "Unknown error (0x" + Integer.toHexString(errorCode) + ")";
		}
	}
}
