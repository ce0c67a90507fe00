/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had: the SDK hands the core
 * this callback; the stand-in core keeps it and calls nothing on it.
 */
package com.privofen.ncg.jni;

public class NcgSdkHelperCallback {
}
