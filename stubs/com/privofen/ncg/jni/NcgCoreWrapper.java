/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had. It is plain Java and
 * works on its own input:
 * - content file: "NCGFILE_HEADER" then a header of tags (<cid>, <sid>, <url>, <source>,
 *   <packdate>, <encryption binding=".."/>) ending with "</header>"; the content bytes follow as
 *   they are (the stand-in has no decryption keys for them).
 * - licenses: kept in ncg_license.db under the DRM db path, one record of tags per cid and sid
 *   (<play_start>, <play_end>, <play_total>, <play_remain>, <play_hour>, <verification>,
 *   <option>, <key>, <temporary>); a license server's answer carries the same tags.
 * - requests go over HTTP to the URL given, through the app's callback when one is set.
 * - a local HTTP server (LocalPlaybackServer) serves what was added for playback.
 * CENC samples are decrypted with AES-CTR under the hex <key> of the license.
 */
package com.privofen.ncg.jni;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NcgCoreWrapper {
	private static final String TAG = "NcgCoreStandIn";
	static final String HEADER_MARK = "NCGFILE_HEADER";
	private static final String HEADER_END = "</header>";
	private static final String LICENSE_DB = "ncg_license.db";
	private static final String SECURE_TIME_FILE = "ncg_securetime.dat";

	private NcgCoreHelper helper;
	private HttpRequestJniCallback httpCallback;
	private NcgSdkHelperCallback sdkHelperCallback;
	private CrashReportJniCallback crashCallback;
	private final Map<String, String> customHeaders = new LinkedHashMap<String, String>();
	private final LocalPlaybackServer server = new LocalPlaybackServer(this);

	private String deviceId = "";
	private String androidId = "";
	private String deviceModel = "";
	private String dbPath;
	private final Properties licenses = new Properties();
	private long secureTimeOffset = 0;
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
	private final Map<Long, String[]> cencLicenses = new HashMap<Long, String[]>();

	private static class OpenFile {
		RandomAccessFile file;
		String cid = "";
		String sid = "";
		long headerSize;
		long contentSize;
		long position;
	}

	public NcgCoreWrapper(NcgCoreHelper helper) {
		this.helper = helper;
	}

	// ---- setup ----

	public int init(String secureDeviceId, String androidId, String deviceModel, String drmDBPath) {
		this.deviceId = secureDeviceId;
		this.androidId = androidId;
		this.deviceModel = deviceModel;
		this.dbPath = drmDBPath;
		new File(drmDBPath).mkdirs();
		licenses.clear();
		File db = new File(drmDBPath, LICENSE_DB);
		if (db.exists()) {
			try {
				InputStream in = new FileInputStream(db);
				try {
					licenses.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return fail(Ncg2CoreErrorCode.CORRUPT_LICENSE_DB, "Cannot read " + db);
			}
		}
		return 0;
	}

	public void setHttpRequestJniCallback(HttpRequestJniCallback callback) {
		httpCallback = callback;
	}

	public void setNcgSdkHelperCallback(NcgSdkHelperCallback callback) {
		sdkHelperCallback = callback;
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
		for (Long context : new ArrayList<Long>(files.keySet())) {
			destroyNcgFileContext(context);
		}
		cencLicenses.clear();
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

	private static String licenseKey(String cid, String sid) {
		String site = sid == null ? "" : sid.replace("<", "");
		return cid + "|" + site;
	}

	private String findLicense(String cid, String sid) {
		String record = licenses.getProperty(licenseKey(cid, sid));
		if (record == null && (sid == null || sid.length() == 0)) {
			for (String key : licenses.stringPropertyNames()) {
				if (key.startsWith(cid + "|")) {
					return licenses.getProperty(key);
				}
			}
		}
		return record;
	}

	private void saveLicenses() throws IOException {
		if (dbPath == null) {
			return;
		}
		OutputStream out = new FileOutputStream(new File(dbPath, LICENSE_DB));
		try {
			licenses.store(out, "licenses");
		} finally {
			out.close();
		}
	}

	private int storeLicense(String cid, String sid, String record) {
		licenses.setProperty(licenseKey(cid, sid), record);
		return saveOrFail();
	}

	private static String tag(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	/**
	 * licenseData holds the play period and options as tags (&lt;play_start&gt;, &lt;play_end&gt;,
	 * &lt;verification&gt;, &lt;option&gt;, &lt;temporary&gt;); a play hour limit ends the
	 * license that many hours from now.
	 */
	public int addLicense(String cid, String sid, String licenseKey, String licenseData, int playTotal, int playHour, int playRemain, boolean userBasedPricing) {
		String data = licenseData == null ? "" : licenseData;
		String end = Util.parserTag(data, "play_end");
		if (end.length() == 0 && playHour > 0) {
			end = formatTime(currentTime() + playHour * 3600000L);
		}
		String record = tag("play_start", Util.parserTag(data, "play_start")) + tag("play_end", end)
				+ tag("play_total", playTotal) + tag("play_remain", playRemain) + tag("play_hour", playHour)
				+ tag("verification", Util.parserTag(data, "verification")) + tag("option", Util.parserTag(data, "option"))
				+ tag("key", licenseKey == null ? "" : licenseKey) + tag("temporary", Util.parserTag(data, "temporary"))
				+ tag("user_based", userBasedPricing ? 1 : 0);
		return storeLicense(cid, sid, record);
	}

	/** A license without limits. */
	public int addLicense(String cid, String sid) {
		return addLicense(cid, sid, "", "", 0, 0, 0, false);
	}

	public int checkLicenseValidationByCID(String cid, String sid) {
		String record = findLicense(cid, sid);
		if (record == null) {
			return Ncg2CoreErrorCode.LICENSE_NOT_EXIST;
		}
		long now = currentTime();
		String start = Util.parserTag(record, "play_start");
		String end = Util.parserTag(record, "play_end");
		if (start.length() > 0 && now < parseTime(start)) {
			return Ncg2CoreErrorCode.LICENSE_BEFORE_START;
		}
		if (end.length() > 0 && now > parseTime(end)) {
			return Ncg2CoreErrorCode.LICENSE_EXPIRED;
		}
		if (intTag(record, "play_total") > 0 && intTag(record, "play_remain") <= 0) {
			return Ncg2CoreErrorCode.LICENSE_PLAY_COUNT_EXCEEDED;
		}
		return 0;
	}

	public int getLicenseInfoExByCID(String cid, String sid, byte[] startDate, byte[] endDate, int[] verificationMethod,
			long[] duration, long[] totalCount, long[] remainCount, byte[] ext) {
		String record = findLicense(cid, sid);
		if (record == null) {
			return Ncg2CoreErrorCode.LICENSE_NOT_EXIST;
		}
		copyText(Util.parserTag(record, "play_start"), startDate);
		copyText(Util.parserTag(record, "play_end"), endDate);
		verificationMethod[0] = "online".equals(Util.parserTag(record, "verification")) ? 1 : 0;
		duration[0] = intTag(record, "play_hour");
		totalCount[0] = intTag(record, "play_total");
		remainCount[0] = intTag(record, "play_remain");
		String option = Util.parserTag(record, "option");
		// the SDK splits the text at commas, so a closing comma keeps the buffer's zeros out of the last option
		copyText(option.length() == 0 ? "" : option + ",", ext);
		return 0;
	}

	public int LicMgr_RemoveContentsLicense(String cid, String sid) {
		if (licenses.remove(licenseKey(cid, sid)) == null) {
			return Ncg2CoreErrorCode.LICENSE_NOT_FOUND_TO_REMOVE;
		}
		return saveOrFail();
	}

	public void LicMgr_DeleteAllContentsLicense() {
		licenses.clear();
		saveOrFail();
	}

	public void LicMgr_RemoveAllTemporaryLicense() {
		for (String key : licenses.stringPropertyNames()) {
			if ("1".equals(Util.parserTag(licenses.getProperty(key), "temporary"))) {
				licenses.remove(key);
			}
		}
		saveOrFail();
	}

	public void LicMgr_RemoveRODBFile(String path) {
		new File(path, LICENSE_DB).delete();
		if (path.equals(dbPath)) {
			licenses.clear();
		}
	}

	private int saveOrFail() {
		try {
			saveLicenses();
			return 0;
		} catch (IOException e) {
			return fail(Ncg2CoreErrorCode.FILE_WRITE_ERROR, e.getMessage());
		}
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
	 * Stores the license of a license server's answer: &lt;response result="0"&gt; with the
	 * license tags, &lt;cid&gt; and &lt;sid&gt;. Another result is returned as it is.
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
		return addLicense(Util.parserTag(response, "cid"), Util.parserTag(response, "sid"), Util.parserTag(response, "key"),
				response, intTag(response, "play_total"), intTag(response, "play_hour"), intTag(response, "play_remain"), onlyProsign);
	}

	public String SDCARDBINDING_CreateCID(String seed, long contentLength) {
		return seed + "-" + Long.toHexString(contentLength).toUpperCase(Locale.US);
	}

	public void SDCARDBINDING_AddLicense(String seed, long contentLength) {
		addLicense(SDCARDBINDING_CreateCID(seed, contentLength), "");
	}

	// ---- requests to servers ----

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

	/** The stand-in holds no SDK private key, so the answer is handed on as it came. */
	public int downloadAndDecryptByNcgSdkPrivateKey(String url, HttpRequestJniCallback callback, String[] resultBuffer) {
		return post(url, "", callback, resultBuffer);
	}

	/**
	 * Asks the license server for its time and whether the app may run; the answer's &lt;time&gt;
	 * sets the secure clock. A refusal means the app is not authorized.
	 */
	public int initSecureTimeAndCheckAppID(String packageName, int policyCode, int executionLimit, String url, HttpRequestJniCallback callback) {
		String request = "<request>" + tag("type", "securetime") + tag("app", packageName) + tag("policy", policyCode)
				+ tag("execution_limit", executionLimit) + tag("device_id", deviceId) + "</request>";
		String[] response = new String[1];
		int errorCode = post(url, request, callback, response);
		if (errorCode == Ncg2CoreErrorCode.SERVER_ERROR) {
			return Ncg2CoreErrorCode.APP_NOT_AUTHORIZED;
		}
		if (errorCode != 0) {
			return errorCode;
		}
		String time = Util.parserTag(response[0], "time");
		if (time.length() > 0) {
			secureTimeOffset = parseTime(time) - helper.currentTimeMillis();
		}
		return 0;
	}

	public String getCurrentSecureTime() {
		return formatTime(currentTime());
	}

	public void writeSecureTimeToFile() {
		if (dbPath == null) {
			return;
		}
		try {
			OutputStream out = new FileOutputStream(new File(dbPath, SECURE_TIME_FILE));
			out.write(getCurrentSecureTime().getBytes(StandardCharsets.US_ASCII));
			out.close();
		} catch (IOException e) {
			fail(Ncg2CoreErrorCode.FILE_WRITE_ERROR, e.getMessage());
		}
	}

	// ---- content files ----

	public long createNcgFileContext() {
		long context = nextContext++;
		files.put(context, new OpenFile());
		return context;
	}

	public void destroyNcgFileContext(long context) {
		closeFile(context);
		files.remove(context);
	}

	public int openAndVerifyFile(long context, String path, int verify) {
		OpenFile openFile = files.get(context);
		if (openFile == null) {
			return fail(Ncg2CoreErrorCode.INVALID_PARAMETER, "Unknown file context.");
		}
		String header = Util.readFile(path, 1024);
		long size = headerSize(header);
		if (size < 0 || Util.isHttp(path)) {
			return fail(Ncg2CoreErrorCode.FILE_OPEN_ERROR, "Not a local content file: " + path);
		}
		try {
			openFile.file = new RandomAccessFile(path, "r");
			openFile.headerSize = size;
			openFile.contentSize = openFile.file.length() - size;
			openFile.position = 0;
			openFile.cid = Util.parserTag(header, "cid");
			openFile.sid = Util.parserTag(header, "sid");
			return 0;
		} catch (IOException e) {
			return fail(Ncg2CoreErrorCode.FILE_OPEN_ERROR, e.getMessage());
		}
	}

	public void closeFile(long context) {
		OpenFile openFile = files.get(context);
		if (openFile != null && openFile.file != null) {
			try {
				openFile.file.close();
			} catch (IOException e) {
				// already closed
			}
			openFile.file = null;
		}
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
		OpenFile openFile = files.get(context);
		if (openFile == null || openFile.file == null) {
			return fail(Ncg2CoreErrorCode.INVALID_PARAMETER, "The file is not open.");
		}
		return checkLicenseValidationByCID(openFile.cid, openFile.sid);
	}

	public int decreaseRemainPlayCount(long context) {
		OpenFile openFile = files.get(context);
		String record = openFile == null ? null : findLicense(openFile.cid, openFile.sid);
		if (record == null) {
			return Ncg2CoreErrorCode.LICENSE_NOT_EXIST;
		}
		if (intTag(record, "play_total") == 0) {
			return 0;
		}
		int remain = Math.max(0, intTag(record, "play_remain") - 1);
		record = record.replace(tag("play_remain", intTag(record, "play_remain")), tag("play_remain", remain));
		return storeLicense(openFile.cid, openFile.sid, record);
	}

	public int NcgFile_fread(long context, byte[] outBuffer, long amountToRead, long[] numberOfBytesRead) {
		OpenFile openFile = files.get(context);
		if (openFile == null || openFile.file == null) {
			return fail(Ncg2CoreErrorCode.INVALID_PARAMETER, "The file is not open.");
		}
		int amount = (int) Math.min(Math.min(amountToRead, outBuffer.length), Math.max(0, openFile.contentSize - openFile.position));
		try {
			openFile.file.seek(openFile.headerSize + openFile.position);
			openFile.file.readFully(outBuffer, 0, amount);
		} catch (IOException e) {
			return fail(Ncg2CoreErrorCode.FILE_OPEN_ERROR, e.getMessage());
		}
		openFile.position += amount;
		numberOfBytesRead[0] = amount;
		return 0;
	}

	/** whence: 0 from the start, 1 from the current position, 2 from the end of the content. */
	public int NcgFile_fseek(long context, long offset, int whence) {
		OpenFile openFile = files.get(context);
		if (openFile == null || openFile.file == null) {
			return fail(Ncg2CoreErrorCode.INVALID_PARAMETER, "The file is not open.");
		}
		long base = whence == 0 ? 0 : whence == 1 ? openFile.position : openFile.contentSize;
		long position = base + offset;
		if (position < 0 || position > openFile.contentSize) {
			return fail(Ncg2CoreErrorCode.INVALID_PARAMETER, "Seek out of the content: " + position);
		}
		openFile.position = position;
		return 0;
	}

	public long NcgFile_ftell(long context) {
		OpenFile openFile = files.get(context);
		return openFile == null || openFile.file == null ? -1 : openFile.position;
	}

	// ---- CENC ----

	public long createNcgCencContext() {
		long context = nextContext++;
		cencLicenses.put(context, null);
		return context;
	}

	public int prepareCencDecrypt(long context) {
		return cencLicenses.containsKey(context) ? 0 : fail(Ncg2CoreErrorCode.INVALID_PARAMETER, "Unknown CENC context.");
	}

	public int setLicenseForCenc(long context, String cid, String sid) {
		int errorCode = checkLicenseValidationByCID(cid, sid);
		if (errorCode == 0) {
			cencLicenses.put(context, new String[] {cid, sid});
		}
		return errorCode;
	}

	public void clearCencDecrypt(long context) {
		if (cencLicenses.containsKey(context)) {
			cencLicenses.put(context, null);
		}
	}

	public void destroyNcgCencContext(long context) {
		cencLicenses.remove(context);
	}

	/** AES-CTR with the license's hex key and the sample's 16-byte IV. */
	public int decryptCencSample(long context, byte[] iv, byte[] encrypted, int length, byte[] decrypted) {
		String[] license = cencLicenses.get(context);
		String record = license == null ? null : findLicense(license[0], license[1]);
		String hexKey = record == null ? "" : Util.parserTag(record, "key");
		if (hexKey.length() != 32) {
			return fail(Ncg2CoreErrorCode.LICENSE_NOT_EXIST, "The license holds no content key.");
		}
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) Integer.parseInt(hexKey.substring(i * 2, i * 2 + 2), 16);
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			cipher.doFinal(encrypted, 0, length, decrypted, 0);
			return 0;
		} catch (Exception e) {
			return fail(Ncg2CoreErrorCode.INVALID_PARAMETER, e.getMessage());
		}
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

	/** A local content file: its content, from offset on, needs a valid license. */
	public String HTTP_AddLocalContentPathForPlayback(String path, String cid, String sid, String option, long offset) {
		String header = Util.readFile(path, 1024);
		if (header == null) {
			fail(Ncg2CoreErrorCode.FILE_OPEN_ERROR, "Cannot read " + path);
			return null;
		}
		long size = Math.max(0, headerSize(header));
		if (size > 0 && !licenseUsable(cid == null ? Util.parserTag(header, "cid") : cid, sid == null ? Util.parserTag(header, "sid") : sid)) {
			return null;
		}
		return server.add(path, size + offset);
	}

	public String HTTP_AddProgressiveDownloadUrlForPlayback(String url, String cid, String sid) {
		String header = Util.readFile(url, 1024);
		if (header == null) {
			fail(Ncg2CoreErrorCode.NETWORK_ERROR, "HTTP error 1001: cannot read " + url);
			return null;
		}
		long size = Math.max(0, headerSize(header));
		if (size > 0 && !licenseUsable(cid == null ? Util.parserTag(header, "cid") : cid, sid == null ? Util.parserTag(header, "sid") : sid)) {
			return null;
		}
		return server.add(url, size);
	}

	/** A playlist served through this machine; with checkLicense its key file's license must be valid. */
	public String HTTP_AddHttpLiveStreamUrlForPlayback(String url, boolean checkLicense) {
		if (checkLicense) {
			String playlist = Util.readFile(url, 64 * 1024);
			if (playlist == null) {
				fail(Ncg2CoreErrorCode.NETWORK_ERROR, "HTTP error 1001: cannot read " + url);
				return null;
			}
			int uri = playlist.indexOf("URI=\"");
			if (uri != -1) {
				String keyUrl = playlist.substring(uri + 5, playlist.indexOf('"', uri + 5));
				String keyHeader = Util.readFile(LocalPlaybackServer.resolve(url, keyUrl), 1024);
				if (keyHeader == null || !licenseUsable(Util.parserTag(keyHeader, "cid"), Util.parserTag(keyHeader, "sid"))) {
					return null;
				}
			}
		}
		return server.add(url, 0);
	}

	private boolean licenseUsable(String cid, String sid) {
		int errorCode = checkLicenseValidationByCID(cid, sid);
		if (errorCode != 0) {
			fail(errorCode, Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode) + " : " + cid);
			return false;
		}
		return true;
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

	private long currentTime() {
		return helper.currentTimeMillis() + secureTimeOffset;
	}

	private static SimpleDateFormat timeFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	static String formatTime(long millis) {
		return timeFormat().format(new Date(millis));
	}

	static long parseTime(String text) {
		try {
			return timeFormat().parse(text.trim()).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("Bad time: " + text);
		}
	}

	private static int intTag(String record, String name) {
		String value = Util.parserTag(record, name).trim();
		return value.length() == 0 ? 0 : Integer.parseInt(value);
	}

	private static void copyText(String text, byte[] buffer) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, buffer, 0, Math.min(bytes.length, buffer.length));
	}
}
