/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had: the core sends its
 * HTTP requests through the callback registered here when the app set one.
 */
package com.privofen.ncg.jni;

public abstract class HttpRequestJniCallback {
	public static HttpRequestJniCallback mRegisteredCallback;

	public abstract String sendRequest(String url, String postData) throws Exception;

	public abstract byte[] sendRequestResponseBytes(String url, String postData) throws Exception;

	public abstract byte[] sendRequest(String url, String postData, int startOffset, int size) throws Exception;
}
