/*
 * Single-method callback that reports whether a state was reached.
 */
package com.privofen.ncg2.util;

public abstract interface StateCallback {
	public void onStateChanged(boolean reached);
}
