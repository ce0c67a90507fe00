package com.privofen.ncg2;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.privofen.ncg.jni.OnNcgLocalWebServerListener;

/**
 * Watches for displays beside the device's own screen (HDMI, wireless or virtual). While
 * detecting, each one tells the web server's listener notification 1003, which blocks playback.
 */
class HdmiDetector {
	static final int NOTIFICATION_EXTERNAL_DISPLAY = 1003;

	private static HdmiDetector mInstance;

	private DisplayManager mDisplayManager;
	private OnNcgLocalWebServerListener mListener;
	private boolean mDetecting = false;

	private DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayAdded(int displayId) {
			checkExternalDisplay();
		}

		@Override
		public void onDisplayChanged(int displayId) {
		}

		@Override
		public void onDisplayRemoved(int displayId) {
		}
	};

	static synchronized HdmiDetector getInstance() {
		if (mInstance == null) {
			mInstance = new HdmiDetector();
		}
		return mInstance;
	}

	void init(Context context) {
		release();
		mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		// A null handler delivers callbacks on the calling thread's looper.
		mDisplayManager.registerDisplayListener(mDisplayListener, null);
	}

	void release() {
		if (mDisplayManager != null) {
			mDisplayManager.unregisterDisplayListener(mDisplayListener);
			mDisplayManager = null;
		}
		mDetecting = false;
	}

	void setListener(OnNcgLocalWebServerListener listener) {
		mListener = listener;
	}

	/**
	 * Turning detection on checks the displays already connected, on the main looper as a display
	 * connected later is: after the caller has added its URL for playback.
	 */
	void setDetecting(boolean detecting) {
		mDetecting = detecting;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				checkExternalDisplay();
			}
		});
	}

	boolean isDetecting() {
		return mDetecting;
	}

	private void checkExternalDisplay() {
		if (!mDetecting || mDisplayManager == null || mListener == null) {
			return;
		}
		for (Display display : mDisplayManager.getDisplays()) {
			if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
				mListener.onNotification(NOTIFICATION_EXTERNAL_DISPLAY, "External display is connected : " + display.getName());
				return;
			}
		}
	}
}
