package com.privofen.ncg2;

import android.content.Context;

/**
 * One way of finding a running screen recorder; ScreenRecorderDetector asks each in turn.
 */
interface ScreenRecorderDetectInterface {
	boolean detect();

	String getDetectedAppName();

	String getDetectedAppPackageName();

	void init(Context context);

	void release();
}
