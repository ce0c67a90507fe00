/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had: reading the first bytes
 * of content and picking tags and attributes out of a content header or a server answer.
 */
package com.privofen.ncg.jni;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Util {
	/**
	 * The first size bytes of a file or URL, one char per byte; null when they cannot be read.
	 */
	public static String readFile(String pathOrUrl, int size) {
		try {
			byte[] data = readBytes(pathOrUrl, 0, size);
			return new String(data, StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] readBytes(String pathOrUrl, long offset, int size) throws Exception {
		if (isHttp(pathOrUrl)) {
			HttpRequestJniCallback callback = HttpRequestJniCallback.mRegisteredCallback;
			if (callback != null) {
				return callback.sendRequest(pathOrUrl, "", (int) offset, size);
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(pathOrUrl).openConnection();
			connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + size - 1));
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
					throw new java.io.IOException("HTTP " + code);
				}
				return readUpTo(connection.getInputStream(), size);
			} finally {
				connection.disconnect();
			}
		}
		InputStream in = new FileInputStream(pathOrUrl);
		try {
			in.skip(offset);
			return readUpTo(in, size);
		} finally {
			in.close();
		}
	}

	static byte[] readUpTo(InputStream in, int size) throws java.io.IOException {
		byte[] data = new byte[size];
		int total = 0;
		int read;
		while (total < size && (read = in.read(data, total, size - total)) > 0) {
			total += read;
		}
		return java.util.Arrays.copyOf(data, total);
	}

	/**
	 * The text of the last &lt;tag&gt;...&lt;/tag&gt;; "" when there is none.
	 */
	public static String parserTag(String buffer, String tag) {
		int start = buffer.lastIndexOf("<" + tag + ">");
		int end = buffer.lastIndexOf("</" + tag + ">");
		if (start == -1 || end < start) {
			return "";
		}
		return buffer.substring(start + tag.length() + 2, end);
	}

	/**
	 * The value of attribute attr of the first &lt;tag ...&gt;, without quotes; null when missing.
	 */
	public static String parserAttr(String buffer, String tag, String attr) {
		int start = buffer.indexOf("<" + tag + " ");
		if (start == -1) {
			return null;
		}
		int end = buffer.indexOf(">", start);
		String element = end == -1 ? buffer.substring(start) : buffer.substring(start, end);
		int at = element.indexOf(" " + attr + "=");
		if (at == -1) {
			return null;
		}
		int valueStart = at + attr.length() + 2;
		char quote = element.charAt(valueStart);
		int valueEnd = element.indexOf(quote, valueStart + 1);
		return element.substring(valueStart + 1, valueEnd);
	}

	public static boolean isHttp(String pathOrUrl) {
		return pathOrUrl != null && (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://"));
	}

	/**
	 * The stand-in core is plain Java, so there is no native library to load.
	 */
	public static boolean loadLibrary(Context context, String name) {
		return true;
	}
}
