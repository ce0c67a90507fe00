/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had: the helper the core is
 * built with. The stand-in core asks it for the clock.
 */
package com.privofen.ncg.jni;

public class NcgCoreHelper {
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
