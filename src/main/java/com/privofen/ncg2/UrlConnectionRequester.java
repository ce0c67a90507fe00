/*
 * Sends one form-encoded POST and returns the response body as UTF-8 text, with 3-second connect
 * and read timeouts.
 */
package com.privofen.ncg2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class UrlConnectionRequester {
	private static final int TIMEOUT_MS = 3000;

	/**
	 * Posts the form body and returns the response text.
	 */
	public static String sendRequestByPostMethod(String url, String body) throws Ncg2Exception {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			int responseCode = connection.getResponseCode();
			// Any status other than 200, including other 2xx codes, is thrown as Ncg2HttpException
			// with the server's status code and message.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Ncg2HttpException(url, connection.getResponseMessage(), responseCode);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			// Reads 4 KB at a time until end of stream, so the body size need not be known in
			// advance.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				response.write(buffer, 0, read);
			}
			in.close();
			return response.toString("UTF-8");
		} catch (IOException e) {
			// Network and stream failures become Ncg2HttpException with code -1 and the
			// IOException as its cause.
			throw new Ncg2HttpException(e, url, e.getMessage(), -1);
		} finally {
			// Runs on success and on every failure once a connection was opened.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
