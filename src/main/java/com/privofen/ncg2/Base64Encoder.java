/*
 * Decodes Base64 text into bytes with Android's default Base64 flags.
 */
package com.privofen.ncg2;

import android.util.Base64;

class Base64Encoder {
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
