package com.privofen.ncg2.util;

import android.os.Debug;

/**
 * Tells whether the running process is being inspected or hooked: a debugger attached, or a
 * hooking framework loaded into it.
 */
public class RuntimeGuard {
	private static final String[] HOOK_CLASSES = {
			"de.robv.android.xposed.XposedBridge",
			"com.saurik.substrate.MS"
	};
	private static RuntimeGuard mInstance;

	public static synchronized RuntimeGuard getInstance() {
		if (mInstance == null) {
			mInstance = new RuntimeGuard();
		}
		return mInstance;
	}

	public boolean isTampered() {
		if (Debug.isDebuggerConnected()) {
			return true;
		}
		for (String className : HOOK_CLASSES) {
			try {
				Class.forName(className, false, RuntimeGuard.class.getClassLoader());
				return true;
			} catch (ClassNotFoundException e) {
				// not loaded
			}
		}
		return false;
	}
}
