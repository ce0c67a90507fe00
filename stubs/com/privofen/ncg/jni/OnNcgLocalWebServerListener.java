/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had: events of the core's
 * local web server.
 */
package com.privofen.ncg.jni;

public abstract class OnNcgLocalWebServerListener {
	static OnNcgLocalWebServerListener mRegisteredListener;

	public static void setOnNcgLocalWebServerListener(OnNcgLocalWebServerListener listener) {
		mRegisteredListener = listener;
	}

	/** Asked before content is served; false refuses the request. */
	public abstract boolean onCheckPlayerStatus(String path);

	public abstract void onError(int error, String message);

	public abstract void onNotification(int notification, String message);
}
