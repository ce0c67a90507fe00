/*
 * Holds one process-wide list of screen-recorder checks and answers with the first check that
 * fires. init() chooses the checks by platform level and initialises each one; detect() and the
 * name getters walk the same list in order, and release() tears the checks down. A static flag
 * gates the checks' own event callbacks, but detect() does not read it.
 */
package com.privofen.ncg2;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public class ScreenRecorderDetector {
	private static ScreenRecorderDetector mInstance;
	private static boolean mIsScreenRecorderOn = false; // 화면녹화 탐지를 꼭 할 필요는 없는 경우에 탐지 로직을 skip하기 위한 용도.

	private ArrayList<ScreenRecorderDetectInterface> mDetectorImpls = new ArrayList<ScreenRecorderDetectInterface>();

	static boolean IsScreenRecorderOn() {
		return mIsScreenRecorderOn;
	}

	static void enableScreenRecorderDetecting(boolean enable) {
		mIsScreenRecorderOn = enable;
	}

	public static ScreenRecorderDetector getInstance() {
		if (mInstance == null) {
			mInstance = new ScreenRecorderDetector();
		}
		return mInstance;
	}

	public boolean detect() {
		for (ScreenRecorderDetectInterface impl : mDetectorImpls) {
			if (impl.detect()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs detect() on each check again, so side effects such as listener logging repeat on every
	 * call.
	 */
	String getDetectedAppName() {
		for (ScreenRecorderDetectInterface impl : mDetectorImpls) {
			if (impl.detect()) {
				return impl.getDetectedAppName();
			}
		}

		return "";
	}

	public String getDetectedAppPackageName() {
		for (ScreenRecorderDetectInterface impl : mDetectorImpls) {
			if (impl.detect()) {
				return impl.getDetectedAppPackageName();
			}
		}

		return "";
	}

	public void init(Context context) {
		// DisplayManager exists from API 17; the display check is listed first, so it wins when
		// both checks fire. Each init() call appends more checks, and release() does not remove
		// them.
		if (Build.VERSION.SDK_INT >= 17) {
			mDetectorImpls.add(new ScreenRecorderDetectorByDisplayManager());
			mDetectorImpls.add(new ScreenRecorderDetectorByBlackList());
		} else {
			mDetectorImpls.add(new ScreenRecorderDetectorByBlackList());
		}

		for (ScreenRecorderDetectInterface impl : mDetectorImpls) {
			impl.init(context);
		}
	}

	public void release() {
		for (ScreenRecorderDetectInterface impl : mDetectorImpls) {
			impl.release();
		}
	}

}
