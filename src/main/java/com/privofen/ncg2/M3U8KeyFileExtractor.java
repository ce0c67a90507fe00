/*
 * Finds the key file referenced by an HLS playlist and reads the content and site IDs from it.
 * doExtract downloads the first 1024 bytes of the playlist and takes the URI of its first
 * #EXT-X-KEY tag. When there is none, it follows the first #EXT-X-STREAM-INF variant once and
 * looks there; downloadAndParseKeyFile then fetches the key file and pulls out the <cid> and <sid>
 * values. Every download goes through downloadUrl, which uses the agent's HTTP callback when one
 * is set and a ranged HttpURLConnection otherwise. Results are kept in instance fields and read
 * through the getters.
 */
package com.privofen.ncg2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class M3U8KeyFileExtractor {

	private static final String tagOfSubM3U8File = "#EXT-X-STREAM-INF";
	private static final String tagOfKeyFile = "#EXT-X-KEY";
	private static final String tagOfKeyURI = "URI=\"";

	/**
	 * Used as both the connect and the read timeout, 10 seconds each, on the HttpURLConnection
	 * path only.
	 */
	private static final int NETWORK_TIMEOUT_MS = 10000;
	
	/**
	 * Text of whichever playlist was downloaded last; getKeyFileUrl and getSubM3U8Url search this.
	 */
	private String mM3U8Data;

	private String mSiteID;
	private String mContentID;
	private String mKeyUrl;

	/**
	 * Base for resolving relative URIs; doExtract switches it to the variant URL before searching
	 * the variant.
	 */
	private String mM3U8Url;

	private String mKeyData;

	/**
	 * True only after a key file starting with NCGFILE_HEADER yielded both IDs.
	 */
	private boolean mIsNcgContent = false;

	private void downloadAndParseKeyFile() throws Ncg2Exception, IOException {
		// Only the first 1024 bytes are read, so the header and both tags must fall within them.
		mKeyData = downloadUrl(mKeyUrl, 1024);

		// A key file without this prefix is not an error; the flag is cleared and the IDs are left
		// as they were.
		if (!mKeyData.startsWith("NCGFILE_HEADER")) {
			mIsNcgContent =false;
			return;
        }

		//Extract Content ID(CID)
		int tagIndex = mKeyData.lastIndexOf("<cid>");
		if (tagIndex == -1) {
			throw new Ncg2Exception("Invalid NCG KeyFile.");
		}
		int endTagIndex = mKeyData.lastIndexOf("</cid>");
		// The +5 skips the five characters of "<cid>"; for "...<cid>ABC</cid>" the substring runs
		// from 'A' up to the closing tag and gives "ABC". The last occurrence of each tag is used.
		mContentID = mKeyData.substring(tagIndex + 5, endTagIndex);

		//Extract Site ID(SID)
		tagIndex = mKeyData.lastIndexOf("<sid>");
		if (tagIndex == -1) {
			throw new Ncg2Exception("Invalid NCG KeyFile.");
		}
		endTagIndex = mKeyData.lastIndexOf("</sid>");
		// Same extraction as the CID, using the last <sid> and </sid>.
		mSiteID = mKeyData.substring(tagIndex + 5, endTagIndex);

		mIsNcgContent = true;

	}

	private String downloadUrl(final String uri, final int maxSize) throws Ncg2HttpException, IOException {
		// A callback set on the agent takes over the whole transport, including headers and
		// timeouts.
		Ncg2Agent.HttpRequestCallback httpCallback = Ncg2SdkFactory.getNcgAgentInstance().getHttpRequestCallback();

		if (httpCallback != null) {
			try {
				byte[] responseData = httpCallback.sendRequest(uri, "", 0, maxSize);
				// The callback's bytes are decoded as UTF-8, and its NcgHttpRequestException is
				// rewrapped with the URI and HTTP status code.
				return new String(responseData, "UTF-8");
			} catch (Ncg2Agent.NcgHttpRequestException e) {
				throw new Ncg2HttpException(e, uri, e.getMessage(), e.getHttpStatusCode());
			}
		} else {
			HttpURLConnection urlConnection = null;
			InputStream responseStream = null;

			try {
				URL url = new URL(uri);

				urlConnection = (HttpURLConnection) url.openConnection();
				// Asks for bytes 0 through maxSize-1 inclusive; for maxSize 1024 the header is
				// "bytes=0-1023".
				urlConnection.setRequestProperty("Range", String.format("bytes=0-%d", maxSize - 1));
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(NETWORK_TIMEOUT_MS);
				urlConnection.setReadTimeout(NETWORK_TIMEOUT_MS);
				urlConnection.connect();

				int responseCode = urlConnection.getResponseCode();
				String responseMessage = urlConnection.getResponseMessage();

				// 200 is accepted along with 206 because a server may ignore Range and send the
				// whole body; the loop below still stops at maxSize.
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
					responseStream = urlConnection.getInputStream();

					byte[] data = new byte[maxSize];

					int offset = 0;
					int readCount = 0;

					// Read until the buffer is full or the stream ends
					do {

						// Each read asks only for the room left in the buffer; a result of -1 at
						// end of stream stops the loop, so offset ends as the byte count received,
						// at most maxSize.
						readCount = responseStream.read(data, offset, maxSize - offset);

						if (readCount > 0) {
							offset += readCount;
							if (offset >= maxSize) {
								break;
							}
						}
						else {
							break;
						}
					} while (true);

					// Only the filled part of the buffer is decoded, using the default charset.
					return new String(data, 0, offset);
				}
				else {
					// Any other status becomes an Ncg2HttpException carrying the server's message
					// and code.
					throw new Ncg2HttpException(uri, responseMessage, responseCode);
				}
			} finally {
				// Runs on success and on every exception, closing the stream before dropping the
				// connection.
				if (responseStream != null) {
					responseStream.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
	}

	/**
	 * @return null if not exists Throw Exception if parsing error
	 * @throws IOException
	 */
	private String getKeyFileUrl() throws IOException {
		// Returns null when the playlist has no key tag; a tag with no URI=" after it, or no
		// closing quote, raises IOException.
		String url = null;
		int tagStartIndex;

		tagStartIndex = mM3U8Data.indexOf(tagOfKeyFile);
		if (tagStartIndex != -1) {
			// The search starts at the first key tag, so the first URI=" at or after that tag is
			// used.
			int startIndex = mM3U8Data.indexOf(tagOfKeyURI, tagStartIndex);

			if (startIndex == -1) {
				throw new IOException("Invalid M3U8 Content.");
			}

			// Skips the five characters of URI=" so startIndex points at the URI's first
			// character.
			startIndex += 5;
			int endIndex = mM3U8Data.indexOf("\"", startIndex);

			if (endIndex == -1) {
				throw new IOException("Invalid M3U8 Content.");
			}

			url = mM3U8Data.substring(startIndex, endIndex);
			// Any value not starting with "http" (which includes "https") counts as relative and
			// is appended after the last slash of mM3U8Url; a playlist ending in /dir/list.m3u8
			// with URI "key.bin" gives a URL ending in /dir/key.bin.
			if (!url.startsWith("http")) {
				int lastSlash = mM3U8Url.lastIndexOf("/");
				url = mM3U8Url.substring(0, lastSlash + 1) + url;
			}
		}

		return url;
	}

	private String getSubM3U8Url() throws Ncg2Exception {
		int tagStartIndex;
		tagStartIndex = mM3U8Data.indexOf(tagOfSubM3U8File);

		if (tagStartIndex != -1) {
			// The variant URI is taken to be the whole line after the tag line.
			int startIndex = mM3U8Data.indexOf("\n", tagStartIndex);

			if (startIndex == -1) {
				throw new Ncg2Exception("Invalid M3U8 Content.");
			}

			startIndex += 1;
			int endIndex = mM3U8Data.indexOf("\n", startIndex);

			// The URI line must itself end in a newline inside the downloaded text, or this
			// throws.
			if (endIndex == -1) {
				throw new Ncg2Exception("Invalid M3U8 Content.");
			}

			// trim also removes a trailing carriage return left by CRLF line endings.
			return mM3U8Data.substring(startIndex, endIndex).trim();
		}

		return null;
	}

	public void doExtract(final String url) throws Ncg2Exception, IOException {
		// Stored before downloading so getKeyFileUrl can resolve relative key URIs against it.
		mM3U8Url = url;
		mM3U8Data = downloadUrl(url, 1024);

		// The marker may appear anywhere in the first 1024 bytes, not only at the start.
		if (mM3U8Data.indexOf("#EXTM3U") == -1) {
			//Invalid M3U8 Format
			throw new IOException("Invalid M3U8 Content.");
		}

		String keyUrl;

		keyUrl = getKeyFileUrl();
		if (keyUrl == null || keyUrl.length() == 0) {
			String subM3U8Url = getSubM3U8Url();
			if (subM3U8Url == null || subM3U8Url.length() <= 0) {
				// No key and no variant is a normal outcome: the method returns without error and
				// without touching the key fields.
				return;
			}

			if (!subM3U8Url.startsWith("http")) {
				int lastSlash = mM3U8Url.lastIndexOf("/");
				// Relative variant URIs are resolved the same way as key URIs.
				subM3U8Url = mM3U8Url.substring(0, lastSlash + 1) + subM3U8Url;
			}

			// Only one nested level is followed. The variant's key tag is looked up in the newly
			// downloaded text, and a relative key URI is resolved against the variant's URL.
			mM3U8Url = subM3U8Url;
			mM3U8Data = downloadUrl(subM3U8Url, 1024);
			keyUrl = getKeyFileUrl();
			if (keyUrl == null || keyUrl.length() == 0) {
				return;
			}
		}

		mKeyUrl = keyUrl;
		// Reached only with a non-empty key URL; from here a non-NCG key file returns quietly,
		// while an NCG one missing a <cid> or <sid> tag throws.
		downloadAndParseKeyFile();

	}

	/**
	 * On a fresh instance these stay null until doExtract finds a key URI; getKeyURL is set even
	 * when the key file turns out not to be NCG.
	 */
	public String getCID() {
		return mContentID;
	}

	public String getKeyURL() {
		return mKeyUrl;
	}

	public String getSiteID() {
		return mSiteID;
	}

	public boolean isNcgContent() {
		return mIsNcgContent;
	}
}
