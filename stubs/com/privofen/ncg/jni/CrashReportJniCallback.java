/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had: the core reports its
 * failures through the callback registered here.
 */
package com.privofen.ncg.jni;

public abstract class CrashReportJniCallback {
	public static CrashReportJniCallback mRegisteredCallback;

	public abstract void onLog(String message);

	public abstract void onLogHandling(String message);
}
