/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had. It is plain Java and
 * works on its own input:
 * - content file: "NCGFILE_HEADER" then a header of tags (<cid>, <sid>, <url>, <source>,
 *   <packdate>, <encryption binding=".."/>) ending with "</header>"; the content bytes follow.
 * - licenses: it holds none of the maker's keys, so it can verify no license data and decrypt
 *   nothing: it stores no license, and every license check answers from that empty store (no
 *   license), or "app not authorized" once the license server has refused the app ID. Reads,
 *   seeks and CENC decryption, which need a license, answer with that error.
 * - requests go over HTTP to the URL given, through the app's callback when one is set.
 * - a local HTTP server (LocalPlaybackServer) serves what was added for playback, but no
 *   protected content.
 */
package com.privofen.ncg.jni;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NcgCoreWrapper {
	private static final String TAG = "NcgCoreStandIn";
	static final String HEADER_MARK = "NCGFILE_HEADER";
	private static final String HEADER_END = "</header>";

	private NcgCoreHelper helper;
	private CrashReportJniCallback crashCallback;
	private final Map<String, String> customHeaders = new LinkedHashMap<String, String>();
	private final LocalPlaybackServer server = new LocalPlaybackServer(this);

	private String deviceId = "";
	private String androidId = "";
	private String deviceModel = "";
	private volatile boolean appRefused;
	private boolean logEnabled = true;
	private boolean parsedXmlLog = true;
	private boolean secureDeviceIdEnabled = true;
	private int rootingCheckLevel = 1;

	private String lastErrorMsg = "";
	private int lastServerErrorCode = 0;
	private String lastServerErrorMsg = "";
	private String lastRequestPlainData = "";
	private String lastRequestRowData = "";
	private String lastResponseRowData = "";

	private long nextContext = 1;
	private final Map<Long, OpenFile> files = new HashMap<Long, OpenFile>();

	/** What an open keeps: the sizes (the content is never read). */
	private static class OpenFile {
		long headerSize;
		long contentSize;
	}

	public NcgCoreWrapper(NcgCoreHelper helper) {
		this.helper = helper;
	}

	// ---- setup ----

	/** The app ID is asked anew after each init (initSecureTimeAndCheckAppID). */
	public int init(String secureDeviceId, String androidId, String deviceModel, String drmDBPath) {
		this.deviceId = secureDeviceId;
		this.androidId = androidId;
		this.deviceModel = deviceModel;
		appRefused = false;
		return 0;
	}

	/** Each request is given its callback, so the stand-in keeps none. */
	public void setHttpRequestJniCallback(HttpRequestJniCallback callback) {
	}

	/** The stand-in calls nothing back. */
	public void setNcgSdkHelperCallback(NcgSdkHelperCallback callback) {
	}

	public void setCrashReportJniCallback(CrashReportJniCallback callback) {
		crashCallback = callback;
	}

	public void enableLog(int enable) {
		logEnabled = enable != 0;
	}

	public void enableParsedXMLLog(int enable) {
		parsedXmlLog = enable != 0;
	}

	public void enableSeucreDeviceID(int enable) {
		secureDeviceIdEnabled = enable != 0;
	}

	public void setRootingCheckLevel(int level) {
		rootingCheckLevel = level;
	}

	public long getNcgCoreContext() {
		return System.identityHashCode(this);
	}

	public void addHttpCustomHeader(String key, String value) {
		customHeaders.put(key, value);
	}

	public void clearHttpCustomHeader() {
		customHeaders.clear();
	}

	public void clear() {
		server.stop();
		files.clear();
	}

	// ---- device checks ----

	/** 1 when an su binary is on the usual paths (level 0 turns the check off). */
	public int isDeviceRooted() {
		if (rootingCheckLevel == 0) {
			return 0;
		}
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk"};
		for (String path : paths) {
			if (new File(path).exists()) {
				return 1;
			}
		}
		return 0;
	}

	public int isVirtualMachine() {
		String hardware = String.valueOf(Build.HARDWARE);
		boolean virtual = String.valueOf(Build.FINGERPRINT).startsWith("generic")
				|| hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox");
		return virtual ? 1 : 0;
	}

	public String readPallyconInfoTypeA() {
		return secureDeviceIdEnabled ? deviceId : androidId;
	}

	public String readPallyconInfoTypeB() {
		return deviceModel + "\n";
	}

	public String readPallyconInternalInfoTypeA() {
		return androidId;
	}

	// ---- content header ----

	public int isNcgFile(String path) {
		String header = Util.readFile(path, HEADER_MARK.length());
		return header != null && header.equals(HEADER_MARK) ? 1 : 0;
	}

	public int isNcgHeader(byte[] buffer) {
		byte[] mark = HEADER_MARK.getBytes(StandardCharsets.ISO_8859_1);
		if (buffer == null || buffer.length < mark.length) {
			return 0;
		}
		for (int i = 0; i < mark.length; i++) {
			if (buffer[i] != mark[i]) {
				return 0;
			}
		}
		return 1;
	}

	/** The stand-in packs one format, so every content file it recognises is of the maker's own kind. */
	public int isPallyconFile(String pathOrUrl) {
		return isNcgFile(pathOrUrl);
	}

	/** 1 when the header binds the content to something (an encryption binding is set). */
	public int checkMethodTypeA(String pathOrUrl) {
		String header = Util.readFile(pathOrUrl, 1024);
		if (header == null || !header.startsWith(HEADER_MARK)) {
			return 0;
		}
		String binding = Util.parserAttr(header, "encryption", "binding");
		return binding != null && binding.length() > 0 ? 1 : 0;
	}

	/** Bytes up to the end of the header; -1 when the text is no content header. */
	static long headerSize(String header) {
		if (header == null || !header.startsWith(HEADER_MARK) || header.indexOf(HEADER_END) == -1) {
			return -1;
		}
		return header.indexOf(HEADER_END) + HEADER_END.length();
	}

	// ---- licenses ----

	/** The answer of every license check: the store is empty. */
	private int licenseError() {
		return appRefused ? Ncg2CoreErrorCode.APP_NOT_AUTHORIZED : Ncg2CoreErrorCode.LICENSE_NOT_EXIST;
	}

	/** Nothing is stored: the stand-in can verify no license data. */
	public int addLicense(String cid, String sid, String licenseKey, String licenseData, int playTotal, int playHour, int playRemain, boolean userBasedPricing) {
		return fail(Ncg2CoreErrorCode.LICENSE_NOT_EXIST, "No license stored: the license data cannot be verified : " + cid);
	}

	public int addLicense(String cid, String sid) {
		return addLicense(cid, sid, "", "", 0, 0, 0, false);
	}

	public int checkLicenseValidationByCID(String cid, String sid) {
		return licenseError();
	}

	public int getLicenseInfoExByCID(String cid, String sid, byte[] startDate, byte[] endDate, int[] verificationMethod,
			long[] duration, long[] totalCount, long[] remainCount, byte[] ext) {
		return licenseError();
	}

	/** The store is empty: nothing to remove. */
	public int LicMgr_RemoveContentsLicense(String cid, String sid) {
		return Ncg2CoreErrorCode.LICENSE_NOT_FOUND_TO_REMOVE;
	}

	public void LicMgr_DeleteAllContentsLicense() {
	}

	public void LicMgr_RemoveAllTemporaryLicense() {
	}

	public void LicMgr_RemoveRODBFile(String path) {
	}

	/** The license request for the license server, as text. */
	public int LicMgr_MakeContentsRORequestMsg(String cid, String userId, String extraParam, byte[] requestBuf, int[] requestBufLen) {
		byte[] message = licenseRequest(userId, cid, "", extraParam, "", "").getBytes(StandardCharsets.UTF_8);
		if (message.length > requestBuf.length) {
			return fail(Ncg2CoreErrorCode.INVALID_PARAMETER, "The request does not fit the buffer.");
		}
		System.arraycopy(message, 0, requestBuf, 0, message.length);
		requestBufLen[0] = message.length;
		return 0;
	}

	/**
	 * A license server's answer: a result other than 0 is returned as it is; a license is not
	 * stored, as the stand-in cannot verify it.
	 */
	public int LicMgr_ParseAndSaveROMsg(String response, boolean onlyProsign) {
		String result = Util.parserAttr(response, "response", "result");
		if (result == null) {
			return fail(Ncg2CoreErrorCode.SERVER_ERROR, "No result in the response.");
		}
		int code = Integer.parseInt(result.trim());
		if (code != 0) {
			return code;
		}
		return addLicense(Util.parserTag(response, "cid"), "");
	}

	public String SDCARDBINDING_CreateCID(String seed, long contentLength) {
		return seed + "-" + Long.toHexString(contentLength).toUpperCase(Locale.US);
	}

	public void SDCARDBINDING_AddLicense(String seed, long contentLength) {
		addLicense(SDCARDBINDING_CreateCID(seed, contentLength), "");
	}

	// ---- requests to servers ----

	private static String tag(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private String licenseRequest(String userId, String cid, String siteId, String extraParam, String token, String packageName) {
		return "<request>" + tag("cid", cid) + tag("sid", siteId) + tag("user_id", userId) + tag("device_id", deviceId)
				+ tag("device_model", deviceModel) + tag("app", packageName) + tag("param", extraParam) + tag("token", token)
				+ "</request>";
	}

	public int downloadLicense(String userId, String cid, String siteId, String extraParam, String packageName, String url,
			boolean v2Mode, HttpRequestJniCallback callback) {
		return requestLicense(licenseRequest(userId, cid, siteId, extraParam, "", packageName), url, v2Mode, callback);
	}

	public int downloadLicenseByToken(String userId, String cid, String siteId, String token, String packageName, String url,
			boolean v2Mode, HttpRequestJniCallback callback) {
		return requestLicense(licenseRequest(userId, cid, siteId, "", token, packageName), url, v2Mode, callback);
	}

	private int requestLicense(String request, String url, boolean v2Mode, HttpRequestJniCallback callback) {
		String[] response = new String[1];
		int errorCode = post(url, request, callback, response);
		if (errorCode != 0) {
			return errorCode;
		}
		return LicMgr_ParseAndSaveROMsg(response[0], v2Mode);
	}

	/**
	 * Posts body to url. A response whose &lt;response result&gt; is not 0 is a server error: its
	 * code and message are kept for getLastServerErrorCode/Msg.
	 */
	private int post(String url, String body, HttpRequestJniCallback callback, String[] response) {
		lastRequestPlainData = body;
		lastRequestRowData = android.util.Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
		lastResponseRowData = "";
		try {
			response[0] = callback != null ? callback.sendRequest(url, body) : sendPost(url, body);
		} catch (Exception e) {
			return fail(Ncg2CoreErrorCode.NETWORK_ERROR, "Request to " + url + " failed: " + e.getMessage());
		}
		lastResponseRowData = response[0];
		if (parsedXmlLog && logEnabled) {
			Log.d(TAG, "response: " + response[0]);
		}
		String result = Util.parserAttr(response[0], "response", "result");
		if (result != null && !result.trim().equals("0")) {
			try {
				lastServerErrorCode = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				lastServerErrorCode = -1;
			}
			String message = Util.parserAttr(response[0], "response", "message");
			lastServerErrorMsg = message == null ? "" : message;
			return fail(Ncg2CoreErrorCode.SERVER_ERROR, "Server error " + lastServerErrorCode + ": " + lastServerErrorMsg);
		}
		return 0;
	}

	private String sendPost(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			for (Map.Entry<String, String> header : customHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			if (connection.getResponseCode() >= 400) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					data.write(buffer, 0, read);
				}
				return data.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	public int sendCustomChannelRequest(String url, String body, HttpRequestJniCallback callback, String[] responseBuffer) {
		return post(url, body, callback, responseBuffer);
	}

	/** The stand-in holds no SDK private key, so a downloaded answer cannot be decrypted. */
	public int downloadAndDecryptByNcgSdkPrivateKey(String url, HttpRequestJniCallback callback, String[] resultBuffer) {
		int errorCode = post(url, "", callback, resultBuffer);
		return errorCode != 0 ? errorCode : fail(Ncg2CoreErrorCode.DECRYPTION_ERROR, "No SDK private key to decrypt the answer of " + url);
	}

	/**
	 * Asks the license server for its time and whether the app may run. The stand-in can verify
	 * no answer, so any answer refuses the app ID, and the license checks then answer so.
	 */
	public int initSecureTimeAndCheckAppID(String packageName, int policyCode, int executionLimit, String url, HttpRequestJniCallback callback) {
		String request = "<request>" + tag("type", "securetime") + tag("app", packageName) + tag("policy", policyCode)
				+ tag("execution_limit", executionLimit) + tag("device_id", deviceId) + "</request>";
		int errorCode = post(url, request, callback, new String[1]);
		if (errorCode == Ncg2CoreErrorCode.NETWORK_ERROR) {
			return errorCode;
		}
		appRefused = true;
		return Ncg2CoreErrorCode.APP_NOT_AUTHORIZED;
	}

	/** No secure time is ever set (the app ID is refused), so this is the device's clock. */
	public String getCurrentSecureTime() {
		return formatTime(helper.currentTimeMillis());
	}

	/** No secure time to keep. */
	public void writeSecureTimeToFile() {
	}

	// ---- content files ----

	public long createNcgFileContext() {
		long context = nextContext++;
		files.put(context, new OpenFile());
		return context;
	}

	public void destroyNcgFileContext(long context) {
		files.remove(context);
	}

	public int openAndVerifyFile(long context, String path, int verify) {
		OpenFile openFile = files.get(context);
		if (openFile == null) {
			return fail(Ncg2CoreErrorCode.INVALID_PARAMETER, "Unknown file context.");
		}
		long size = headerSize(Util.readFile(path, 1024));
		if (size < 0 || Util.isHttp(path)) {
			return fail(Ncg2CoreErrorCode.FILE_OPEN_ERROR, "Not a local content file: " + path);
		}
		openFile.headerSize = size;
		openFile.contentSize = new File(path).length() - size;
		return 0;
	}

	public void closeFile(long context) {
	}

	public long getHeaderSize(long context) {
		OpenFile openFile = files.get(context);
		return openFile == null ? -1 : openFile.headerSize;
	}

	public long getContentSize(long context) {
		OpenFile openFile = files.get(context);
		return openFile == null ? -1 : openFile.contentSize;
	}

	public int setLicense(long context) {
		return fail(licenseError(), "No license for the file.");
	}

	public int decreaseRemainPlayCount(long context) {
		return licenseError();
	}

	/** Reads, seeks and decryption need a license set, which none is. */
	public int NcgFile_fread(long context, byte[] outBuffer, long amountToRead, long[] numberOfBytesRead) {
		return licenseError();
	}

	public int NcgFile_fseek(long context, long offset, int whence) {
		return licenseError();
	}

	public long NcgFile_ftell(long context) {
		return -1;
	}

	// ---- CENC ----

	public long createNcgCencContext() {
		return nextContext++;
	}

	public int prepareCencDecrypt(long context) {
		return 0;
	}

	public int setLicenseForCenc(long context, String cid, String sid) {
		return fail(licenseError(), "No license for " + cid);
	}

	public void clearCencDecrypt(long context) {
	}

	public void destroyNcgCencContext(long context) {
	}

	public int decryptCencSample(long context, byte[] iv, byte[] encrypted, int length, byte[] decrypted) {
		return licenseError();
	}

	// ---- local web server ----

	public int HTTP_Start(String port, String path) {
		return server.start(Integer.parseInt(port)) ? 0 : fail(Ncg2CoreErrorCode.FILE_OPEN_ERROR, "Cannot listen on port " + port);
	}

	public int HTTP_GetPort() {
		return server.getPort();
	}

	public void HTTP_Stop() {
		server.stop();
	}

	public void HTTP_SetOnNcgLocalWebServerListener(OnNcgLocalWebServerListener listener) {
		server.listener = listener;
	}

	public void HTTP_SetLowPerfermenceDevice(boolean lowPerformance) {
		server.chunkSize = lowPerformance ? 16 * 1024 : 64 * 1024;
	}

	public void HTTP_SetCookieChecking(boolean cookieChecking) {
		server.cookieChecking = cookieChecking;
	}

	public void setCustomCookie(String cookie) {
		server.cookie = cookie;
	}

	public void HTTP_SetMultipleConnectionDeny(boolean deny) {
		server.denyMultipleConnections = deny;
	}

	public void HTTP_SetUserAgentChecking(boolean userAgentChecking) {
		server.userAgentChecking = userAgentChecking;
	}

	public void HTTP_ClearPlaybackUrls() {
		server.clear();
	}

	/** A local file; protected content (a content header) needs a license, so it is refused. */
	public String HTTP_AddLocalContentPathForPlayback(String path, String cid, String sid, String option, long offset) {
		String header = Util.readFile(path, 1024);
		if (header == null) {
			fail(Ncg2CoreErrorCode.FILE_OPEN_ERROR, "Cannot read " + path);
			return null;
		}
		if (headerSize(header) > 0) {
			return refuse(cid == null ? Util.parserTag(header, "cid") : cid);
		}
		return server.add(path, offset);
	}

	public String HTTP_AddProgressiveDownloadUrlForPlayback(String url, String cid, String sid) {
		String header = Util.readFile(url, 1024);
		if (header == null) {
			fail(Ncg2CoreErrorCode.NETWORK_ERROR, "HTTP error 1001: cannot read " + url);
			return null;
		}
		if (headerSize(header) > 0) {
			return refuse(cid == null ? Util.parserTag(header, "cid") : cid);
		}
		return server.add(url, 0);
	}

	/**
	 * A playlist served through this machine; with checkLicense a playlist naming a key file needs
	 * its license, so it is refused. Without, the server refuses its protected parts.
	 */
	public String HTTP_AddHttpLiveStreamUrlForPlayback(String url, boolean checkLicense) {
		if (checkLicense) {
			String keyUrl = LocalPlaybackServer.keyUrl(url);
			if (keyUrl == null) {
				fail(Ncg2CoreErrorCode.NETWORK_ERROR, "HTTP error 1001: cannot read " + url);
				return null;
			}
			if (keyUrl.length() > 0) {
				return refuse(Util.parserTag(String.valueOf(Util.readFile(keyUrl, 1024)), "cid"));
			}
		}
		return server.add(url, 0);
	}

	private String refuse(String cid) {
		int errorCode = licenseError();
		fail(errorCode, Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode) + " : " + cid);
		return null;
	}

	// ---- errors and helpers ----

	public String getLastErrorMsg() {
		return lastErrorMsg;
	}

	public int getLastServerErrorCode() {
		return lastServerErrorCode;
	}

	public String getLastServerErrorMsg() {
		return lastServerErrorMsg;
	}

	public String getLastRequestRowData() {
		return lastRequestRowData;
	}

	public String getLastRequestPlainData() {
		return lastRequestPlainData;
	}

	public String getLastResponseRowData() {
		return lastResponseRowData;
	}

	int fail(int errorCode, String message) {
		lastErrorMsg = message;
		if (logEnabled) {
			Log.d(TAG, message);
		}
		if (crashCallback != null) {
			crashCallback.onLogHandling(message);
		}
		return errorCode;
	}

	private static SimpleDateFormat timeFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	static String formatTime(long millis) {
		return timeFormat().format(new Date(millis));
	}
}
