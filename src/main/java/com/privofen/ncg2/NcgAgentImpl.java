/*
 * Drives a native DRM core through NcgCoreWrapper and exposes it as a single shared agent. init()
 * does the setup in order: it rejects emulators, loads the native libraries, picks a device ID,
 * initializes the core, checks for a virtual machine and starts a local web server. It then runs a
 * background secure-time update, after which a timer writes the secure time to a file once a
 * minute. Most public methods throw IllegalStateException until ncgCoreWrapper exists. Native
 * calls return integer codes, where 0 is success and listed negative codes become typed exceptions
 * or LicenseValidation values. The inner file and CENC helpers use state flags to enforce
 * open→prepare→read and prepare→setLicense→decrypt, and release() tears them down.
 */
package com.privofen.ncg2;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.privofen.ncg.jni.CrashReportJniCallback;
import com.privofen.ncg.jni.HttpRequestJniCallback;
import com.privofen.ncg.jni.NcgCoreHelper;
import com.privofen.ncg.jni.Ncg2CoreErrorCode;
import com.privofen.ncg.jni.NcgCoreWrapper;
import com.privofen.ncg.jni.NcgSdkHelperCallback;
import com.privofen.ncg.jni.Util;
import com.privofen.ncg2.util.LogCatWatcher;
import com.privofen.ncg2.util.RuntimeGuard;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
class NcgAgentImpl extends Ncg2Agent
{
    /**
     * Created eagerly at class load and reachable only through getInstance(), because the
     * constructor is private. All agent state lives in this one object, so every caller shares the
     * channel cache, the cached header buffer and the core wrapper.
     */
    private static NcgAgentImpl INSTANCE = new NcgAgentImpl();
    private static final String SDK_VERSION = "2.6.3";

    private static final String LOG_TAG 					= "NCG_Agent";
    /**
     * Both server URLs are read from system properties once, when the class loads; setting the
     * property later has no effect. This one is passed to the native secure-time call in
     * updateSecureTime().
     */
    private static final String LICENSE_SERVER_URL 		= System.getProperty("ncg2.licenseServerUrl", "https://license.drm-service.example/ri/licenseManager.do");
    /**
     * Used only by serialAuthentication(), through sendPostRequest().
     */
    private static final String SERIAL_AUTH_URL 	= System.getProperty("ncg2.serialAuthUrl", "http://sd.drm-service.example/side/serialauth.do");

    // NCG 네이티브 코어 Wrapper
    private NcgCoreWrapper ncgCoreWrapper = null;

    /**
     * Maps an acquisition URL to "PKI" or "DH". An entry is written only the first time a URL is
     * seen, and it is written before the result is checked, so a failed first attempt still fixes
     * the channel for that URL. An existing entry is never overwritten.
     */
    private Map<String, String> secureChannelMethods = new HashMap<String, String>();
    /**
     * Set by LicenseRequest.postLicenseMessage from the response's message attribute and kept
     * across calls. DH error messages and the unknown-code text in getLicenseValidation read
     * whatever value was stored last.
     */
    private String lastServerMessage = "";
    /**
     * Gates logDebug and logNativeError. enableLog() and disableLog() keep it in step with the
     * native log flag and LogCatWatcher.
     */
    private boolean logEnabled = true;
    /**
     * True from InitTask.onPreExecute until the background update finishes. While it is set,
     * release() skips ncgCoreWrapper.clear() so the core is not cleared during the secure-time
     * call.
     */
    private boolean updateInProgress = false;
    /**
     * Holds the most recently downloaded header. isNcgContentCheck downloads again only when the
     * requested URL differs from its url field.
     */
    private HeaderBuffer cachedHeaderBuffer;
    private String secureDeviceId;
    private Context appContext;
    private Timer secureTimeTimer;
    private TimerTask updateTimerTask;
    /**
     * Written by every NcgFileImpl.open and read by prepare() and setLicenseForFile(). Because it
     * is shared, opening a second file changes the path that an earlier, unprepared file would
     * use.
     */
    private String lastContentPath;
    /**
     * Used as both the connect and the read timeout for the DH license post and for the header
     * range download.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private NcgSdkHelperCallback ncgSdkHelperCallback = new NcgSdkHelperCallback();
    private InitTask initTask;
    /**
     * Set only at the end of a successful init(). updateSecureTime() dereferences it, so that
     * method depends on init having completed.
     */
    private Ncg2Agent.OfflineSupportPolicy offlineSupportPolicy;
    private Ncg2LocalWebServerImpl localWebServer;
    /**
     * Adapter around the user's HttpRequestCallback, passed as is to every native network call; it
     * stays null until setHttpRequestCallback() is given a non-null callback.
     */
    HttpCallbackAdapter httpRequestCallback = null;
    /**
     * Bridge registered with the native crash-report hook by setCrashReportListener().
     */
    CrashReportListenerBridge crashReportCallback = null;

    private NcgAgentImpl() {
    }

    /**
     * Returns true when the license's external-display option is 100, or when the abnormal-device
     * display option is 100 and the native root check reports a rooted device. getLicenseInfoByCID
     * maps an option field of 1 to 97 and any other value to 100. For example, a first option
     * field of 0 gives 100, and the method returns true without the root check. An Ncg2Exception
     * from the lookup gives false; any other exception propagates.
     */
    boolean isExternalDisplayAllowed(String cid, String siteId) {
        final int CHECK_VALUE_EXTERNAL_DISPLAY_DISALLOWED = 100;
        final int CHECK_VALUE_EXTERNAL_DISPLAY_ALLOWED = 97;
        int mExternalDisplay;
        int abd_mExternalDisplay;
        try {
            Ncg2Agent.LicenseInformation license = getLicenseInfoByCID(cid, siteId);
            mExternalDisplay = license.opt_externalDisplay;
            abd_mExternalDisplay = license.abd_externaldisplay;
        } catch (Exception e) {
            // 라이선스 조회 실패(Ncg2Exception) 시 허용하지 않음
            if (e instanceof Ncg2Exception) {
                return false;
            }
            throw e;
        }
        // Logs the license value next to both reference constants so the comparison can be checked
        // in logcat.
        String log = String.format("mExternalDisplay = %d,%d,%d", mExternalDisplay, CHECK_VALUE_EXTERNAL_DISPLAY_DISALLOWED, CHECK_VALUE_EXTERNAL_DISPLAY_ALLOWED);
        logDebug(log);
        if (mExternalDisplay == CHECK_VALUE_EXTERNAL_DISPLAY_DISALLOWED) {
            return true;
        } else {
            return abd_mExternalDisplay == CHECK_VALUE_EXTERNAL_DISPLAY_DISALLOWED && isDeviceRooted2();
        }
    }

    /**
     * Defaults to true. When set, checkLicenseValidByCID consults ScreenRecorderDetector before
     * the native validity check. It is toggled by enableScreenRecorderDetecting().
     */
    boolean screenRecorderDetecting = true;


    /**
     * A null list allows every model, while an empty array allows none. Matching is exact and
     * case-sensitive against Build.MODEL, and each comparison is logged.
     */
    private boolean isDeviceModelAllowed(String[] allowedModels) {
        if(allowedModels == null) return true;

        for (String model : allowedModels) {
            Log.e(LOG_TAG, "device model check : " + Build.MODEL + " / " + model);
            if (model.equals(Build.MODEL)) {
                return true;
            }
        }

        return false;
    }

    /**
     * URL-encodes the payload as UTF-8 and sends it as a single form field. For example, "a b"
     * becomes the body "data=a+b". The response is trimmed, and an empty result throws
     * Ncg2Exception rather than returning "".
     */
    private String sendPostRequest(String url, String data) throws Ncg2Exception
    {
        String encodedData;
        try {
            encodedData = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Ncg2Exception(e);
        }

        // The server receives one form field named data; the caller has already encrypted its
        // content.
        String requestBody = "data=" + encodedData;
        String response = UrlConnectionRequester.sendRequestByPostMethod(url, requestBody);
        response = response.trim();

        if (response.isEmpty()) {
            throw new Ncg2Exception(String.format("Response from the %s is invalid.", url));
        }

        return response;
    }



    /**
     * Returns the single instance; init() must still be called on it before most methods work.
     */
    public static NcgAgentImpl getInstance()
    {
        return INSTANCE;
    }


    /**
     * Returns true on a generic-emulator device or product prefix, on a model name containing
     * "Emulator", or when any of three virtual misc device nodes exists under /sys. init() turns a
     * true result into Ncg2FatalException before any native library is loaded.
     */
    private boolean isEmulator() {
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;

        File devGps = new File("/sys/devices/virtual/misc/bst_gps");
        File devIme = new File("/sys/devices/virtual/misc/bst_ime");
        File devPgaipc = new File("/sys/devices/virtual/misc/bstpgaipc");

        if (
                //Google Emulator
                device.startsWith("generic_x86") || product.startsWith("sdk_google_phone_x86")
                        || model.contains("Emulator")

                        //BlueStacks
                        || devGps.exists() || devIme.exists() || devPgaipc.exists()

        ) {
            return true;
        } else {
            return false;
        }
    }

    private void printSdkVersion()
    {
        Log.e(LOG_TAG, "-----------------------------------------------------");
        Log.e(LOG_TAG, "NCG_SDK_JAR_VERSION : " + SDK_VERSION);
        Log.e(LOG_TAG, "-----------------------------------------------------");
    }

    /**
     * Copied from the policy in init() and passed to the native secure-time call as the execution
     * limit.
     */
    private int executionLimitCount = 0;


    /**
     * Shorthand for an empty site ID with v2Mode false.
     */
    @Override
    public void acquireLicenseByCID(String cid, String userId, String extraParam, String acquisitionURL)
    {
        acquireLicenseByCID(cid, userId, "", extraParam, acquisitionURL, false);
    }

    @Override
    public void acquireLicenseByCID(String cid, String userId, String siteId, String extraParam, String acquisitionURL)
    {
        acquireLicenseByCID(cid, userId, siteId, extraParam, acquisitionURL, false);
    }

    /**
     * Acquires a license for a CID over the channel cached for the URL, defaulting to PKI on first
     * use. PKI goes through the native core. DH goes through LicenseRequest, which builds the
     * request natively, posts it from Java and parses the reply natively. After the call, the
     * result code is mapped to a typed exception, and most failures are reported to
     * exceptionalEventListener first. Any throwable, checked or not, leaves through
     * rethrowUnchecked.
     */
    @Override
    public void acquireLicenseByCID(String cid, String userId, String siteId, String extraParam, String acquisitionURL, boolean v2Mode)
    {
        try
        {
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }

            int errorCode = 0;
            String errorMsg = "";

            // 컨텐츠 구매 실패시 DH로 자동 전환처리.
            String secureChannelMethod = "";
            // Whether the URL already has a channel decides both which channel is tried and
            // whether the map is written at the end of the method.
            boolean hasSecureMethod = secureChannelMethods.containsKey(acquisitionURL);
            if(!hasSecureMethod) {
                secureChannelMethod = "PKI";
            } else {
                secureChannelMethod = secureChannelMethods.get(acquisitionURL);
            }

            //DH
            if(secureChannelMethod.compareTo("DH") == 0) {
                // On the DH path, secure time is refreshed only after a successful acquisition. A
                // failure in that refresh throws from here.
                LicenseRequest licenseRequest = new LicenseRequest(cid, userId, extraParam, acquisitionURL, v2Mode);
                errorCode = licenseRequest.requestLicense();

                if (errorCode == 0) {
                    updateSecureTime();
                }
            }
            // PKI
            else if (secureChannelMethod.compareTo("PKI") == 0){
                // PKI로 구매요청 전송
                errorCode = ncgCoreWrapper.downloadLicense(userId, cid, siteId, extraParam, appContext.getPackageName(), acquisitionURL, v2Mode, httpRequestCallback);


                // 서버가 PKI를 지원하지 않으면 DH로 자동 전환처리.
                if(errorCode == -268427260) {
                    // This code makes the call fall back to DH for one retry within the same call.
                    // On a first use, the map then stores "DH", so later calls for this URL skip
                    // PKI. If the URL already had "PKI" stored, the map is left alone and the next
                    // call tries PKI again.
                    secureChannelMethod = "DH";
                    LicenseRequest licenseRequest = new LicenseRequest(cid, userId, extraParam, acquisitionURL, v2Mode);
                    errorCode = licenseRequest.requestLicense();

                    if (errorCode == 0) {
                        updateSecureTime();
                    }
                }
            }
            // 알수없는 구매채널 에러
            else {
                // Raised when the cached value is neither of the two handled channels. The
                // exception is reported to the listener before it is thrown.
                RuntimeException e = new RuntimeException("Unknown secure channel method [" + secureChannelMethod + "]");
                final NcgExceptionalEventListener listener = exceptionalEventListener;
                if(listener != null) {
                    listener.logException(e);
                }
                throw e;
            }

            // Written before the error switch below, so the channel is remembered even if this
            // call then throws.
            if(!hasSecureMethod) {
               secureChannelMethods.put(acquisitionURL, secureChannelMethod);
            }

            // Read after either channel, so the DH path also picks up whatever message the core
            // last recorded.
            errorMsg = ncgCoreWrapper.getLastErrorMsg();

            switch (errorCode) {
                // 네트워크 에러
                case -268435192:
                    // Wraps the core's text and adds the OS release to help diagnose network
                    // failures. This branch does not notify the listener.
                    errorMsg = String.format(
                            "Network error occurred.\nFailed to acquire ncg license.\nErrorMsg: [%s]\nNative Error Msg : [%s]\nAndroid OS Version : [%s]\n",
                            Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode),
                            errorMsg,
                            Build.VERSION.RELEASE);
                    throw new Ncg2HttpException(acquisitionURL, errorMsg, -1);
                    // 구매요청에 대한 서버 처리중 에러 발생
                case -268427261: {
                    // Gathers the server's own error code and message together with the raw and
                    // plain request and the raw response the core kept. These go into one
                    // Ncg2ServerResponseErrorException.
                    int serverErrorCode = ncgCoreWrapper.getLastServerErrorCode();
                    String serverErrorMsg = ncgCoreWrapper.getLastServerErrorMsg();
                    String rowRequest = ncgCoreWrapper.getLastRequestRowData();
                    String plainRequest = ncgCoreWrapper.getLastRequestPlainData();
                    String rowResponse = ncgCoreWrapper.getLastResponseRowData();
                    String message = String.format("[PKI] Failed to acquire ncg license. ErrorCode: [%d], ErrorMsg: [%s], lastErrorMsg : [%s] \nRequest Data : [%s]\n\nRequest Row Data : [%s]\n\nResponse Row Data : [%s]\n\n",
                            serverErrorCode, serverErrorMsg, errorMsg, plainRequest, rowRequest, rowResponse);
                    Ncg2ServerResponseErrorException exception = new Ncg2ServerResponseErrorException(message, serverErrorCode, serverErrorMsg, rowRequest, plainRequest, rowResponse);
                    if(exceptionalEventListener != null) {
                        exceptionalEventListener.logException(exception);
                    }
                    throw exception;
                }
                // SD카드 열기/쓰기 실패
                case -268427264: case -268427263: {
                    // Includes the external storage path in the message, since these two codes
                    // concern card access.
                    errorMsg = String.format(
                            "Failed to acquire ncg license.\nErrorMsg: [%s]\nNative Error Msg : [%s]\nAndroid OS Version : [%s]\nSDCard Path : [%s]\n",
                            Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode),
                            errorMsg,
                            Build.VERSION.RELEASE,
                            Environment.getExternalStorageDirectory().getAbsolutePath());
                    Ncg2Exception exception = new Ncg2Exception(errorMsg);
                    if(exceptionalEventListener != null) {
                        exceptionalEventListener.logException(exception);
                    }
                    throw exception;
                }
                case 0:
                    break;
                default: {
                    // DH 서버가 돌려준 서버 에러 코드 범위
                    if (secureChannelMethod.compareTo("DH") == 0 && isServerErrorRange(errorCode)) {
                        // A DH post returns the server's numeric result directly, so a value in
                        // 1000–9999 is a server verdict. For example, a result of "2001" parses to
                        // 2001, and its text is the stored lastServerMessage.
                        String serverMsg = lastServerMessage;
                        String message = String.format("[DH] Failed to acquire ncg license. ErrorCode: [%d], ErrorMsg: [%s] ", errorCode, serverMsg);
                        Ncg2ServerResponseErrorException exception = new Ncg2ServerResponseErrorException(message, errorCode, serverMsg);
                        if(exceptionalEventListener != null) {
                            exceptionalEventListener.logException(exception);
                        }
                        throw exception;
                    }

                    // Any other nonzero code becomes an Ncg2Exception that carries the code and
                    // the core's translated message.
                    errorMsg = String.format("Failed to acquire ncg license by cid\nErrorMsg : [%s], LastError: [%s]", Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode), errorMsg);
                    Ncg2Exception exception = new Ncg2Exception(errorMsg, errorCode);
                    if(exceptionalEventListener != null) {
                        exceptionalEventListener.logException(exception);
                    }
                    throw exception;
                }
            }
        } catch (Throwable t) {
            // Lets the Ncg2Exception subclasses thrown above escape unchanged, even though this
            // method declares no checked exceptions.
            throw rethrowUnchecked(t);
        }
    }
    @Override
    public void acquireLicenseByPath(String path, String userId, String extraParam)
    {
        acquireLicenseByPath(path, userId, extraParam, false);
    }

    /**
     * Reads the CID, site ID and acquisition URL from the content header and then delegates. A
     * three-character site ID arrives already padded with '<' by getHeaderInfo.
     */
    @Override
    public void acquireLicenseByPath(String path, String userId, String extraParam, boolean v2Mode)
    {
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        // 컨텐츠 헤더 파일에서 parsing
        HeaderInformation headerInfo = getHeaderInfo(path);

        // 구매요청
        acquireLicenseByCID(headerInfo.contentID, userId, headerInfo.siteID, extraParam, headerInfo.acquisitionURL, v2Mode);
    }

    /**
     * Base64-decodes the token, parses it as JSON and takes cid, user_id and site_id from it; a
     * missing or null field becomes "". The original encoded token is then sent on unchanged. The
     * bytes are decoded with the platform default charset. Any exception, including one thrown by
     * the delegated call, is wrapped in a new Ncg2Exception.
     */
    @Override
    public void acquireLicenseByToken(String token, String acquisitionURL, boolean v2Mode)throws Ncg2Exception
    {
        try {
            byte[] data = Base64Encoder.decode(token);
            String json = new String(data);
            JSONObject jsonObject = new JSONObject(json);

            String cid = getJsonStringOrEmpty(jsonObject,"cid");
            String user_id = getJsonStringOrEmpty(jsonObject,"user_id");
            String site_id = getJsonStringOrEmpty(jsonObject,"site_id");

            acquireLicenseByToken(cid, user_id, site_id, token, acquisitionURL, v2Mode);
        } catch (JSONException e) {
            throw new Ncg2Exception(e);
        } catch (Exception e) {
            throw new Ncg2Exception(e);
        }
    }

    /**
     * Same mapping as acquireLicenseByCID, but only the native PKI token call exists here. A URL
     * that acquireLicenseByCID has already cached as "DH" therefore throws "Unknown secure channel
     * method [DH]".
     */
    @Override
    public void acquireLicenseByToken(String cid, String userId, String siteId, String token, String acquisitionURL, boolean v2Mode)
    {
        try
        {
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }

            int errorCode = 0;
            String errorMsg = "";
            String secureChannelMethod = "";
            boolean hasSecureMethod = secureChannelMethods.containsKey(acquisitionURL);
            if(!hasSecureMethod) {
                secureChannelMethod = "PKI";
            } else {
                secureChannelMethod = secureChannelMethods.get(acquisitionURL);
            }

            if (secureChannelMethod.compareTo("PKI") == 0)
            {
                // PKI로 구매요청 전송
                errorCode = ncgCoreWrapper.downloadLicenseByToken(userId, cid, siteId, token, appContext.getPackageName(), acquisitionURL, v2Mode, httpRequestCallback);
            } else {
                // The exception is reported to the listener and then thrown.
                RuntimeException e = new RuntimeException("Unknown secure channel method [" + secureChannelMethod + "]");
                final NcgExceptionalEventListener listener = exceptionalEventListener;
                if(listener != null) {
                    listener.logException(e);
                }
                throw e;
            }

            // As in acquireLicenseByCID, the channel is cached before the result is examined.
            if(!hasSecureMethod) {
                secureChannelMethods.put(acquisitionURL, secureChannelMethod);
            }

            // This text is included in the messages built by the switch below.
            errorMsg = ncgCoreWrapper.getLastErrorMsg();

            switch (errorCode) {
                // 네트워크 에러
                case -268435192:
                    errorMsg = String.format(
                            "Network error occurred.\nFailed to acquire ncg license.\nErrorMsg: [%s]\nNative Error Msg : [%s]\nAndroid OS Version : [%s]\n",
                            Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode),
                            errorMsg,
                            Build.VERSION.RELEASE);
                    // As on the CID path, a network failure is not reported to the listener.
                    throw new Ncg2HttpException(acquisitionURL, errorMsg, -1);
                    // 구매요청에 대한 서버 처리중 에러 발생
                case -268427261: {
                    int serverErrorCode = ncgCoreWrapper.getLastServerErrorCode();
                    String serverErrorMsg = ncgCoreWrapper.getLastServerErrorMsg();
                    String rowRequest = ncgCoreWrapper.getLastRequestRowData();
                    String plainRequest = ncgCoreWrapper.getLastRequestPlainData();
                    String rowResponse = ncgCoreWrapper.getLastResponseRowData();
                    String message = String.format("[PKI] Failed to acquire ncg license. ErrorCode: [%d], ErrorMsg: [%s], lastErrorMsg : [%s] \nRequest Data : [%s]\n\nRequest Row Data : [%s]\n\nResponse Row Data : [%s]\n\n",
                            serverErrorCode, serverErrorMsg, errorMsg, plainRequest, rowRequest, rowResponse);
                    Ncg2ServerResponseErrorException exception = new Ncg2ServerResponseErrorException(message, serverErrorCode, serverErrorMsg, rowRequest, plainRequest, rowResponse);
                    if(exceptionalEventListener != null) {
                        exceptionalEventListener.logException(exception);
                    }
                    throw exception;
                }
                // SD카드 열기/쓰기 실패
                case -268427264: case -268427263: {
                    errorMsg = String.format(
                            "Failed to acquire ncg license.\nErrorMsg: [%s]\nNative Error Msg : [%s]\nAndroid OS Version : [%s]\nSDCard Path : [%s]\n",
                            Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode),
                            errorMsg,
                            Build.VERSION.RELEASE,
                            Environment.getExternalStorageDirectory().getAbsolutePath());
                    Ncg2Exception exception = new Ncg2Exception(errorMsg);
                    if(exceptionalEventListener != null) {
                        exceptionalEventListener.logException(exception);
                    }
                    throw exception;
                }
                case 0:
                    break;
                default: {
                    // DH 서버가 돌려준 서버 에러 코드 범위
                    if (secureChannelMethod.compareTo("DH") == 0 && isServerErrorRange(errorCode)) {
                        String serverMsg = lastServerMessage;
                        String message = String.format("[DH] Failed to acquire ncg license. ErrorCode: [%d], ErrorMsg: [%s] ", errorCode, serverMsg);
                        Ncg2ServerResponseErrorException exception = new Ncg2ServerResponseErrorException(message, errorCode, serverMsg);
                        if(exceptionalEventListener != null) {
                            exceptionalEventListener.logException(exception);
                        }
                        throw exception;
                    }

                    errorMsg = String.format("Failed to acquire ncg license by cid\nErrorMsg : [%s], LastError: [%s]", Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode), errorMsg);
                    Ncg2Exception exception = new Ncg2Exception(errorMsg, errorCode);
                    if(exceptionalEventListener != null) {
                        exceptionalEventListener.logException(exception);
                    }
                    throw exception;
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public void addLicense(String version, String issueNumber, String flag1, String flag2, int flag3, int flag4, int serialNo, boolean edition)
    {
        // Forwards straight to the native core.
        ncgCoreWrapper.addLicense(version, issueNumber, flag1, flag2, flag3, flag4, serialNo, edition);
    }

    @Override
    public void addLicense(String cid, String sid)
    {
        // Forwards the CID and site ID straight to the native core.
        ncgCoreWrapper.addLicense(cid, sid);
    }

    /**
     * Any path containing ".m3u8" is treated as a playlist. Its key file is extracted, and a
     * non-NCG playlist throws Ncg2InvalidNcgFileException. Other paths have their header parsed,
     * and both cases end in checkLicenseValidByCID.
     */
    @Override
    public LicenseValidation checkLicenseValid(String contentPathOrUrl) throws Ncg2Exception
    {
        // check m3u8
        if (contentPathOrUrl.indexOf(".m3u8") != -1) {
            M3U8KeyFileExtractor extractor = new M3U8KeyFileExtractor();
            try {
                extractor.doExtract(contentPathOrUrl);
            } catch (IOException e) {
                // The IOException is printed and then wrapped, so callers see Ncg2Exception.
                e.printStackTrace();
                throw new Ncg2Exception(e);
            }

            if (!extractor.isNcgContent()) {
                throw new Ncg2InvalidNcgFileException(contentPathOrUrl);
            } else {
                return checkLicenseValidByCID(extractor.getCID(), extractor.getSiteID());
            }
        } else {
            // 콘텐츠 헤더정보 파싱
            HeaderInformation headerInfo = getHeaderInfo(contentPathOrUrl);
            // 라이선스 유효성 검증
            return checkLicenseValidByCID(headerInfo.contentID, headerInfo.siteID);
        }
    }

    @Override
    public LicenseValidation checkLicenseValidByCID(String cid)
    {
        // Shorthand for an empty site ID.
        return checkLicenseValidByCID(cid, "");
    }

    /**
     * Checks run in a fixed order, and the first failing one decides the result. First comes the
     * tamper/external-display gate, which runs before the init check. Next is the rooted-device
     * rule, which applies when abnormal_device is 100 and a superuser package is installed. Then
     * the screen-recorder scan runs, and finally the native validity code. getLicenseInfoByCID
     * already calls getLicenseValidation, so the native check runs twice on the valid path.
     */
    @Override
    public LicenseValidation checkLicenseValidByCID(String cid, String siteId)
    {

        if (!isLicenseUsable(cid, siteId)) {
            // isLicenseUsable returning false is reported as ExternalDeviceDisallowed.
            return LicenseValidation.ExternalDeviceDisallowed;
        }
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }


        LicenseInformation licenseInfo = getLicenseInfoByCID(cid, siteId);

        //루팅된 디바이스에서의 라이선스 체크에 대해, sup superuser 계열의 앱으로 지정해둔 설정을 따라간다.
        if(licenseInfo!=null)
        {
            // abnormal_device is 100 whenever option field 5 is anything other than 1.
            if(licenseInfo.abnormal_device == 100 && hasSuperUserApp())
            {
                return LicenseValidation.RootedDeviceDisallowed;
            }
        }

        if (screenRecorderDetecting) {
            if (ScreenRecorderDetector.getInstance().detect()) {
                // The detector's app name and package name are attached so the caller can tell the
                // user what to close.
                LicenseValidation v = LicenseValidation.ScreenRecorderDetected;
                HashMap<String, String> extraData = new HashMap<String, String>();
                extraData.put("AppName", ScreenRecorderDetector.getInstance().getDetectedAppName());
                extraData.put("AppPackageName", ScreenRecorderDetector.getInstance().getDetectedAppPackageName());
                v.setExtraData(extraData);

                return v;
            }
        }

        // Runs only after every earlier check has passed.
        return getLicenseValidation(cid, siteId);
    }

    /**
     * The native core returns 1 for a match; any other value, including an error code, gives
     * false.
     */
    @Override
    public boolean checkMethodTypeA(String urlOrFilePath)
    {
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }
        int result = ncgCoreWrapper.checkMethodTypeA(urlOrFilePath);

        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public NcgFile createNcgFile()
    {
        // Each call returns a new file object with its own native context, which the caller must
        // close.
        return new NcgFileImpl();
    }

    /**
     * Opens with prepare=true, so a usable license must be set before the count is decremented.
     * close() runs even if open or the decrement throws. The decrement's return code is ignored
     * here.
     */
    @Override
    public void decreasePlayCount(String path)
    {
        NcgFile ncgFile = createNcgFile();
        try {
            ncgFile.open(path, true);
            ncgFile.decreasePlayCount();
        } finally {
            ncgFile.close();
        }
    }

    @Override
    public void enableScreenRecorderDetecting(boolean is) {
        // Only affects checks made after this call.
        screenRecorderDetecting = is;
    }



    /**
     * Clears the Java flag and turns off native logging and the logcat watcher together.
     */
    @Override
    public void disableLog()
    {
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }
        logEnabled = false;
        ncgCoreWrapper.enableLog(0);
        LogCatWatcher.disableLog();
    }

    /**
     * The native call puts its decrypted text into resultBuffer[0]. The network code becomes
     * Ncg2HttpException with status -1. Any other nonzero code is reported to the listener and
     * thrown as Ncg2Exception.
     */
    @Override
    public String downloadAndDecryptByNcgSdkPrivateKey(String url)
    {
        try {
            // 코어 초기화 여부 체크
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }
            String[] resultBuffer = new String[1];
            int res = ncgCoreWrapper.downloadAndDecryptByNcgSdkPrivateKey(url, httpRequestCallback, resultBuffer);
            // 네트워크 에러
            if(res == -268435192) {
                String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(res);
                errMsg = "Failed to send a custom request : " + errMsg;
                throw new Ncg2HttpException(url, errMsg, -1);
            } else if(res != 0) {
                String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(res);
                errMsg = "Failed to send a custom request : " + errMsg;
                Ncg2Exception exception = new Ncg2Exception(errMsg, res);
                if(exceptionalEventListener != null) {
                    exceptionalEventListener.logException(exception);
                }
                throw exception;
            }

            return resultBuffer[0];
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public void enableDirectlyDeviceID()
    {
        // Sets useDirectDeviceId to false, which makes a later init() take the DeviceManagerEx
        // branch; a call made after init has no effect on the ID already chosen.
        useDirectDeviceId = false;
    }

    /**
     * Sets the Java flag and turns on native logging and the logcat watcher together.
     */
    @Override
    public void enableLog()
    {
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }
        logEnabled = true;
        ncgCoreWrapper.enableLog(1);
        LogCatWatcher.enableLog();
    }

    @Override
    public String getCurrentSecureTime()
    {
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        // Returns the core's secure-time string; it is also logged when a license fails on a date
        // code.
        return ncgCoreWrapper.getCurrentSecureTime();
    }

    /**
     * A missing key or a JSON null gives "". A JSONException is swallowed and also gives "".
     * Non-string values are coerced by org.json, so a numeric field such as 0 comes back as "0",
     * trimmed.
     */
    protected String getJsonStringOrEmpty(JSONObject json, String key){
        try {
            if(json.isNull(key)){
                return "";
            }

            return json.getString(key).trim();
        }
        catch (JSONException e){
        }

        return "";
    }

    /**
     * For playlists, it reads the key file URL found by the extractor; otherwise it reads the path
     * itself. The header text is fetched with a limit of 1024, and the values are taken from the
     * cid, sid, url, source and packdate tags and the binding attribute of encryption. If nothing
     * can be read, an empty HeaderInformation is returned instead of an error.
     */
    @Override
    public HeaderInformation getHeaderInfo(String contentPathOrUrl)
    {
        try {
            if (contentPathOrUrl == null || contentPathOrUrl.length() == 0) {
                // A null or empty path is rejected before any I/O.
                throw new InvalidParameterException();
            }
            HeaderInformation headerInfo = new HeaderInformation();

            // check m3u8
            String url = "";
            if (contentPathOrUrl.indexOf(".m3u8") != -1) {
                M3U8KeyFileExtractor extractor = new M3U8KeyFileExtractor();
                try {
                    extractor.doExtract(contentPathOrUrl);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new Ncg2Exception(e);
                }
                url = extractor.getKeyURL();
            }else{
                url = contentPathOrUrl;
            }
            String headerBuffer = Util.readFile(url, 1024);
            if (headerBuffer == null)
                return headerInfo;

            headerInfo.contentID = Util.parserTag(headerBuffer, "cid");

            headerInfo.siteID = Util.parserTag(headerBuffer, "sid");

            // Three-character site IDs are padded to four with '<', so "ABC" becomes "ABC<". The
            // padded value is what later license lookups use.
            if (headerInfo.siteID != null && headerInfo.siteID.length() == 3)
                headerInfo.siteID = headerInfo.siteID + "<";

            headerInfo.acquisitionURL = Util.parserTag(headerBuffer, "url");
            headerInfo.serviceProvider = Util.parserTag(headerBuffer, "source");

            headerInfo.packageDate = Util.parserTag(headerBuffer, "packdate");

            headerInfo.binding = Util.parserAttr(headerBuffer, "encryption", "binding");
            // A missing binding attribute is normalized to "" so callers can compare it without a
            // null check.
            if (headerInfo.binding == null)
                headerInfo.binding = "";

            return headerInfo;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Returns the user's callback taken from inside the adapter, not the adapter itself.
     */
    @Override
    public HttpRequestCallback getHttpRequestCallback()
    {
        if(httpRequestCallback != null) {
            return httpRequestCallback.callback;
        }
        return null;
    }

    @Override
    public LicenseInformation getLicenseInfo(String urlOrFilePath)
    {
        // Validates the path and then resolves the header's CID and site ID before looking up the
        // license.
        if (urlOrFilePath == null || urlOrFilePath.length() == 0) {
            throw new InvalidParameterException();
        }

        HeaderInformation headerInfo = getHeaderInfo(urlOrFilePath);
        return getLicenseInfoByCID(headerInfo.contentID, headerInfo.siteID);
    }

    /**
     * The validation state is computed first. For NotExistLicense, only that field is set and the
     * rest keep their defaults. Other states, such as expired ones, still read the license
     * details. A native error while reading details is only logged, so the fields then show
     * whatever the buffers held.
     */
    @Override
    public LicenseInformation getLicenseInfoByCID(String cid, String siteId)
    {
        if (cid == null || cid.length() == 0) {
            throw new InvalidParameterException();
        }

        // 변수 초기화
        char[] mStartDate = new char[21];
        char[] mEndDate = new char[21];
        int[] mVerificationMethod = new int[1];
        long[] mDuration = new long[1];
        long[] mTotalCount = new long[1];
        long[] mRemainCount = new long[1];
        char[] mEx = new char[256];
        // A leading zero character means "no options"; getLicenseInfoEx overwrites it only when
        // the core returns option text.
        mEx[0] = 0x0;

        LicenseInformation licenseInfo = new LicenseInformation();
        // Also performs the native validity check; an unexpected code throws from here.
        licenseInfo.licenseValidation = getLicenseValidation(cid, siteId);

        if (licenseInfo.licenseValidation == LicenseValidation.NotExistLicense) {
            return licenseInfo;
        }

        // 라이선스 상세정보 얻어오기
        getLicenseInfoEx(cid, siteId, mStartDate, mEndDate, mVerificationMethod, mDuration, mTotalCount, mRemainCount, mEx);

        // 라이선스 정보 구조체에 셋팅
        licenseInfo.playStartDate       = String.valueOf(mStartDate).trim();
        licenseInfo.playEndDate         = String.valueOf(mEndDate).trim();
        // The native longs are narrowed to int for the public fields.
        licenseInfo.playDurationHour    = (int)mDuration[0];
        licenseInfo.playTotalCount      = (int)mTotalCount[0];
        licenseInfo.playRemainCount     = (int)mRemainCount[0];

        // 실행인증 셋팅
        if (mVerificationMethod[0] == 1)
            licenseInfo.playVerificationMethod = "online";
        else if (mVerificationMethod[0] == 0 )
            licenseInfo.playVerificationMethod = "offline";
        else
            licenseInfo.playVerificationMethod = "(undefined)";

        // 부가 옵션 정보 셋팅
        if( mEx[0] != 0x0 ){
            // The options are comma-separated, and indexes 0 to 7 are read. Fields 0, 5 and 7 map
            // 1 to 97 and any other value to 100. For example, "1,0,0,0,0,2,0,1" gives an external
            // display of 97, abnormal_device of 100 and abd_externaldisplay of 97. Fewer fields or
            // non-numeric text throws at runtime.
            String[] option =  String.valueOf(mEx).split(",");
            int def = 1;
            int check = Integer.valueOf(option[0]);
            if(check == def){
                licenseInfo.opt_externalDisplay = 97;
            }else{
                licenseInfo.opt_externalDisplay = 100;
            }
            licenseInfo.opt_aps = Integer.valueOf(option[1]);
            licenseInfo.opt_cgms_a = Integer.valueOf(option[2]);
            licenseInfo.opt_cavendish = Integer.valueOf(option[3]);
            licenseInfo.opt_hdcp = Integer.valueOf(option[4]);

            check = Integer.valueOf(option[5]);
            if(check == def){
                licenseInfo.abnormal_device = 97;
            }else{
                licenseInfo.abnormal_device = 100;
            }

            licenseInfo.abd_sendreport = Integer.valueOf(option[6]);

            check = Integer.valueOf(option[7]);
            if(check == def){
                licenseInfo.abd_externaldisplay = 97;
            }else{
                licenseInfo.abd_externaldisplay = 100;
            }
        }
        return licenseInfo;
    }

    /**
     * Get local web server of NcgAgent.<br> Register file path to use local web server.
     */
    @Override
    public Ncg2LocalWebServer getLocalWebServer()
    {
        // Null until init() has run; the server is created and started there.
        return localWebServer;
    }

    @Override
    public void init(Context context, OfflineSupportPolicy policy)
    {
        // Defaults to no manual device ID, the internal DB path, and clearing the previous logcat
        // process.
        this.init(context, policy, null, null, true);
    }

    @Override
    public void init(Context context, OfflineSupportPolicy policy, String manualDeviceID)
    {
        this.init(context, policy, manualDeviceID, null, true);
    }

    @Override
    public void init(Context context, OfflineSupportPolicy policy, String manualDeviceID, String drmDBPath)
    {
        this.init(context, policy, manualDeviceID, drmDBPath, true);
    }

    /**
     * Performs the full setup. Null arguments throw before anything else. After the emulator
     * check, the native libraries load, the device ID is chosen and the core is initialized with
     * it. The virtual-machine check, the local server and the background time update then run in
     * that order. initialized becomes true only after all of these steps. Library load errors are
     * Errors, not Exceptions, so they bypass the inner handlers and are rethrown unchanged by the
     * outer catch.
     */
    @Override
    @SuppressLint("NewApi")
    public void init(Context context, OfflineSupportPolicy policy, String manualDeviceID, String drmDBPath, boolean clearPreviousProcess)
    {
        try {
            logDebug("init() ++");

            // Thrown inside the outer try only, so it reaches the caller unchanged through
            // rethrowUnchecked.
            if (context == null || policy == null) {
                throw new Ncg2Exception("Invalid Parameter : context == null || policy == null");
            }

            ScreenRecorderDetector.getInstance().init(context);
            // Stored before the native init so updateSecureTime can pass it later.
            this.executionLimitCount = policy.getCountOfExecutionLimit();

            printSdkVersion();
            if (isEmulator()) {
                throw new Ncg2FatalException("Emulator has been detected!");
            }

            try {
                // When true, the logcat process left over from a previous run is cleared before
                // logging starts.
                if(clearPreviousProcess) {
                    LogCatWatcher.clearPreviousLogcatPid(context);
                }

                this.secureDeviceId = manualDeviceID;

                this.appContext = context;
                // The context-aware loader is tried first; if it reports failure,
                // System.loadLibrary is the fallback and throws UnsatisfiedLinkError if that also
                // fails.
                if (!Util.loadLibrary(context, "sqlcipher")){
                    logDebug("Failed load sqlcipher");
                    System.loadLibrary("sqlcipher");
                }
                if (!Util.loadLibrary(context, "NCG2_JNI")){
                    logDebug("Failed load NCG");
                    System.loadLibrary("NCG2_JNI");
                }
                Log.d(LOG_TAG, "[Ncg2Agent.init] DeviceID : " + this.secureDeviceId);
                String androidId = null;
                String deviceModel = null;
                DeviceManager deviceManager;

                // Default branch, which uses DeviceManager. With no manual ID, the stored or
                // derived ID is used. With a manual ID, a previously stored ID still wins;
                // otherwise the manual ID is stored. If reading or storing fails with
                // DeviceIdException, the manual ID or the direct ID is stored unencrypted instead.
                if (useDirectDeviceId) {
                    Log.d(LOG_TAG, "[Ncg2Agent.init] get device id by method1");
                    deviceManager = new DeviceManager(context);
                    androidId = deviceManager.getDeviceIdDirectly();
                    try {
                        // set secure device id. if this is exist, use this
                        if (secureDeviceId == null) {
                            secureDeviceId = deviceManager.getDeviceID();
                        } else {
                            if(deviceManager.isDeviceIdStored()) {
                                secureDeviceId = deviceManager.getDeviceID();
                            } else {
                                deviceManager.storeDeviceID(secureDeviceId);
                            }
                        }
                    } catch (DeviceIdException e) {

                        if (manualDeviceID != null) {
                            secureDeviceId = manualDeviceID;
                        } else {
                            secureDeviceId = deviceManager.getDeviceIdDirectly();
                        }

                        deviceManager.storeDeviceIDWithoutEncrypt(secureDeviceId);
                    }

                    // Normalization pass: any ID whose length is not 36 is replaced. The manual ID
                    // is used when one was given and differs; otherwise the direct ID is used, and
                    // the result is stored unencrypted. For example, a stored 16-character ID with
                    // manual ID "X" becomes "X", while a stored 36-character ID is kept even if
                    // the manual ID differs.
                    if (manualDeviceID != null && secureDeviceId.length() != 36 && manualDeviceID.compareTo(secureDeviceId) != 0) {
                        secureDeviceId = manualDeviceID;
                        deviceManager.storeDeviceIDWithoutEncrypt(secureDeviceId);
                    } else if (manualDeviceID == null && secureDeviceId.length() != 36) {
                        secureDeviceId = deviceManager.getDeviceIdDirectly();
                        deviceManager.storeDeviceIDWithoutEncrypt(secureDeviceId);
                    }

                    deviceModel = deviceManager.getDeviceModel();

                } else {
                    // Alternate branch chosen by enableDirectlyDeviceID(). Here the direct ID is
                    // used only when no manual ID was given, and nothing is stored.
                    Log.d(LOG_TAG, "[Ncg2Agent.init] get device id by method2");

                    DeviceManagerEx deviceManagerEx;
                    deviceManagerEx = new DeviceManagerEx(context);
                    androidId = deviceManagerEx.getDeviceIdDirectly();

                    if (this.secureDeviceId == null) {
                        this.secureDeviceId = deviceManagerEx.getDeviceIdDirectly();
                    }

                    deviceModel = deviceManagerEx.getDeviceModel();
                }

                // 만약 drm db 파일 디렉터리를 입력하지 않았다면 내부저장소로 지정
                if(drmDBPath == null) {
                    // Without an explicit path, the DRM database lives in the app's internal files
                    // directory.
                    drmDBPath = context.getFilesDir().getAbsolutePath();
                }

                // 코어 초기화
                if (ncgCoreWrapper == null) {
                    // The wrapper is created once and reused by later init() calls.
                    ncgCoreWrapper = new NcgCoreWrapper(new NcgCoreHelper());
                }

                if(httpRequestCallback != null)
                {
                    // Registers a callback set earlier through setHttpRequestCallback before the
                    // core is initialized.
                    ncgCoreWrapper.setHttpRequestJniCallback(httpRequestCallback);
                }

                ncgCoreWrapper.setNcgSdkHelperCallback(ncgSdkHelperCallback);

                logDebug("[Ncg2Agent.init] DeviceID: " + secureDeviceId);

                // Native initialization with the chosen device ID, the directly read ID, the model
                // and the DB path; it returns 0 on success.
                int errorCode = ncgCoreWrapper.init(secureDeviceId, androidId, deviceModel, drmDBPath);

                if (errorCode != 0) {
                    // Two DB-related codes map to dedicated exceptions. Any other code becomes a
                    // RuntimeException with the hex code, which the catch(Exception) below wraps
                    // into an "unknown error" Ncg2Exception. That path reports to the listener
                    // twice.
                    if (errorCode == -268434335) {
                        throw new Ncg2ModifiedDBFileInoException();
                    } else if (errorCode == -268434331) {
                        throw new Ncg2CorruptRODBException();
                    } else {
                        RuntimeException e = new RuntimeException(
                                "Failed to initialize NCG Library.\n" +
                                        "ErrorCode:" + Integer.toHexString(errorCode) + "\n" +
                                        "ErrorMsg : " + Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode));
                        if(exceptionalEventListener != null) {
                            exceptionalEventListener.logException(e);
                        }
                        throw e;
                    }
                }

                // Runs after native init because part of the check asks the core.
                if (isVirtualEnvironment()) {
                    throw new Ncg2FatalException("Virtual machine has been detected!");
                }

                if(exceptionalEventListener != null) {
                    // The crash bridge is attached only if a listener was already set when init
                    // ran.
                    setCrashReportListener(exceptionalEventListener);
                }

                if(isLowPerformanceDevice(deviceModel)) {
                    // Models listed in isLowPerformanceDevice switch the core's HTTP layer into
                    // its low-performance mode.
                    ncgCoreWrapper.HTTP_SetLowPerfermenceDevice(true);
                }

                // create local web server
                this.localWebServer = new Ncg2LocalWebServerImpl(this.ncgCoreWrapper, this.appContext);
                this.localWebServer.startHttpServer();

                // disable parsed XML log
                ncgCoreWrapper.enableParsedXMLLog(0);
                ncgCoreWrapper.enableSeucreDeviceID(0);

                this.offlineSupportPolicy = policy;
                // Set before InitTask starts, so doInBackground sees true and performs the update.
                initialized = true;

                // A task is started only when none is pending. initTask is cleared in
                // onPostExecute only on the run that creates the timer.
                if(initTask == null) {
                    initTask = new InitTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // On API 11 and later, the task runs on the thread pool so it does not
                        // queue behind the app's other serial AsyncTasks.
                        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        initTask.execute();
                    }
                }

                logDebug("NCG_Init() --");
            } catch (SecurityException e) {
                if(exceptionalEventListener != null) {
                    exceptionalEventListener.logException(e);
                }
                // A SecurityException from reading device identifiers is reported and turned into
                // Ncg2ReadPhoneStateException.
                throw new Ncg2ReadPhoneStateException();
            } catch (Ncg2Exception e) {
                if(exceptionalEventListener != null) {
                    exceptionalEventListener.logException(e);
                }
                throw e;
            } catch (Exception e) {
                if(exceptionalEventListener != null) {
                    exceptionalEventListener.logException(e);
                }
                // Any other Exception is reported and rethrown as Ncg2Exception. Only its message
                // is kept, not the original exception.
                throw new Ncg2Exception("[NCG2SDK] init() : unknown error : " + e.getMessage());
            }

            // HDMI monitoring starts only after the inner block has completed without throwing.
            HdmiDetector.getInstance().init(context);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Runs the first secure-time update off the main thread. Failures are only logged, so init()
     * never fails because of them. onPreExecute and onPostExecute run on the main thread and set
     * the updateInProgress flag that release() checks.
     */
    private class InitTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (initialized) {
                    updateSecureTime();
                }
            } catch (Ncg2Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "initSecureTimeAndCheckAppID() Fail!");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "initSecureTimeAndCheckAppID() Fail!");
            } finally {
                // Cleared in finally, so a failed update still lets release() clear the core.
                updateInProgress = false;
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            updateInProgress = true;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The timer is created only once per task lifetime. Its first write comes 60 s after
            // scheduling, and then every 60 s. release() cancels it and nulls both fields, so the
            // next init schedules it again.
            if(updateTimerTask == null)
            {
                updateTimerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the Timer's own thread and calls into the core directly.
                        ncgCoreWrapper.writeSecureTimeToFile();
                    }
                };

                secureTimeTimer = new Timer();
                secureTimeTimer.schedule(updateTimerTask, 1000 * 60, 1000 * 60);

                initTask = null;
            }

            if (exceptionalEventListener != null) {
                // Records the package name and SDK version with the listener once initialization
                // has finished.
                exceptionalEventListener.log("NCG SDK Initialized : " + appContext.getPackageName());
                exceptionalEventListener.log("NCG SDK Version : " + SDK_VERSION);
            }

            updateInProgress = false;
            super.onPostExecute(aVoid);
        }
    }

    @Override
    public boolean isEnabledLog()
    {
        return logEnabled;
    }

    @Override
    public boolean isInitialized() {
        // True between a successful init() and release().
        return initialized;
    }

    /**
     * Non-NCG content returns false without an error. For NCG content, only ValidLicense counts as
     * true; every other state returns false, and unexpected native codes throw.
     */
    @Override
    public boolean isLicenseValid(String pathOrUrl) throws Ncg2Exception {

        boolean ncgContent = isNcgContentCheck(pathOrUrl, Util.isHttp(pathOrUrl));
        if(!ncgContent) return false;

        LicenseValidation licenseValidation = checkLicenseValid(pathOrUrl);

        if (licenseValidation == LicenseValidation.ValidLicense)
            return true;
        else
            return false;
    }

    @Override
    public boolean isNcgContent(String pathOrUrl) throws Ncg2Exception
    {
        // Requires init before the header check.
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        // check m3u8
        if (pathOrUrl.indexOf(".m3u8") != -1) {

            // For playlists, the extractor's isNcgContent result decides; otherwise the header
            // check is made directly.
            M3U8KeyFileExtractor extractor = new M3U8KeyFileExtractor();

            try {
                extractor.doExtract(pathOrUrl);
            } catch (IOException e) {
                e.printStackTrace();
                throw new Ncg2Exception(e);
            }

            if (extractor.isNcgContent()) {
                return true;
            }
        } else {
            return isNcgContentCheck(pathOrUrl, Util.isHttp(pathOrUrl));
        }
        return false;
    }

    @Override
    public boolean isPallyconFile(String pathOrUrl)
    {
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }
        // The native core returns 1 for a match; any other value gives false.
        int result = ncgCoreWrapper.isPallyconFile(pathOrUrl);
        if (result == 1)
            return true;
        else
            return false;
    }

    /**
     * Returns true whenever RuntimeGuard reports no tampering. When tampering is reported, the
     * license lookup in isExternalDisplayAllowed runs, and the result is true only if that method
     * returns false.
     */
    boolean isLicenseUsable(String contentId, String sid) {
        return !RuntimeGuard.getInstance().isTampered() || !isExternalDisplayAllowed(contentId, sid);
    }

    /**
     * Ties a downloaded file to a card-binding license. The CID is read from the file's header
     * text, and the file is opened unprepared to get the header size. The payload length and the
     * uppercased seed are passed to the core to derive a CID, which is compared case-insensitively
     * with the file's CID. For example, a 10,000-byte file with a 1,024-byte header gives length
     * 8,976.
     */
    @Override
    public void processAfterDownload(String contentPath, String cid) throws Ncg2Exception
    {
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }
        String fromFile = extractCidFromFile(contentPath);
        NcgFile ncgFile = createNcgFile();

        // Opened with prepare=false because only the header size is needed, and no license exists
        // yet.
        ncgFile.open(contentPath, false);
        int headerSize = ncgFile.getHeaderSize();
        ncgFile.close();

        File contentFile = new File(contentPath);
        long length = contentFile.length() - headerSize;
        cid = new String(cid);
        cid = cid.toUpperCase();
        String fromRuntime = ncgCoreWrapper.SDCARDBINDING_CreateCID(cid, length);
        int result = fromRuntime.compareToIgnoreCase(fromFile);
        // A mismatch throws Ncg2Exception, and no license is added.
        if (result != 0) {
            String errorMsg = String.format("InputSeed(%s) is not matched with the CID(FromFile:[%s], FromRuntime:[%s]).", cid, fromFile, fromRuntime);
            throw new Ncg2Exception(errorMsg);
        }
        ncgCoreWrapper.SDCARDBINDING_AddLicense(cid, length);
    }

    @Override
    public String readPallyconInfoTypeA()
    {
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        // null and "" are both returned as "".
        String string = ncgCoreWrapper.readPallyconInfoTypeA();
        if (string == null || string.equals("")) {
            return "";
        } else {
            return string;
        }
    }

    @Override
    public String readPallyconInfoTypeB()
    {
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }
        String string = ncgCoreWrapper.readPallyconInfoTypeB();
        // Newlines are stripped before the empty check, so text made only of newlines is returned
        // as "".
        string = string == null ? null : string.replace("\n", "");
        if (string == null || string.equals("")) {
            return "";
        } else {
            return string;
        }
    }

    @Override
    public String readPallyconInternalInfoTypeA()
    {
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        // null and "" are both returned as "".
        String string = ncgCoreWrapper.readPallyconInternalInfoTypeA();
        if (string == null || string.equals("")) {
            return "";
        } else {
            return string;
        }
    }


    /**
     * Stops the local server, clears the core unless the background update is still running,
     * releases the HDMI detector, cancels the timer and clears CENC state. All of this happens
     * only if init completed. The screen recorder detector is released again afterwards whether or
     * not the agent was initialized.
     */
    @Override
    public void release()
    {
        logDebug("NCG_Clear() ++");

        boolean secureTimeUpdating = false;

        if (updateInProgress) {
            secureTimeUpdating = true;
        }

        if (initialized) {
            if (localWebServer != null) {
                localWebServer.stopHttpServer();
            }
            if (ncgCoreWrapper != null) {
                if (secureTimeUpdating == false) {
                    ncgCoreWrapper.clear();
                }
            }

            logDebug("NCG_Clear() --");

            try{
                HdmiDetector.getInstance().release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reset before the timer is cancelled, so a timer run already in progress still writes
            // once more.
            initialized = false;
            if (secureTimeTimer != null) {
                secureTimeTimer.cancel();
                secureTimeTimer = null;
                updateTimerTask = null;
            }
            ScreenRecorderDetector.getInstance().release();

            cencHelper.clearCencDecrypt();
         }

        // Runs even when the agent was never initialized.
        ScreenRecorderDetector sd = ScreenRecorderDetector.getInstance();
        if(sd != null)
            sd.release();
    }

    @Override
    public void removeAllTemporaryLicense()
    {
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        // Deletes all temporary licenses held by the core.
        ncgCoreWrapper.LicMgr_RemoveAllTemporaryLicense();
    }

    /**
     * Deletes every content license in the core, then tries to delete three auxiliary files and
     * ignores any failure. The names are appended to the files-directory path with no separator,
     * so they refer to paths such as "<filesDir>.ncg_cid.sys".
     */
    @Override
    public void removeLicenseAllCID()
    {
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        ncgCoreWrapper.LicMgr_DeleteAllContentsLicense();

        try {
            String fileName = appContext.getFilesDir() + ".ncg_cid.sys";
            File file = new File(fileName);
            boolean retval = file.delete();
        } catch (Exception e) { }


        try {
            String fileName = appContext.getFilesDir() + ".ncg_sid.sys";
            File file = new File(fileName);
            boolean retval = file.delete();
        } catch (Exception e) { }

        try {
            String fileName = appContext.getFilesDir() + ".ncg_crt.sys";
            File file = new File(fileName);
            boolean retval = file.delete();
        } catch (Exception e) { }
    }

    @Override
    public void removeLicenseByCID(String cid) throws Ncg2Exception
    {
        this.removeLicenseByCID(cid, "");
    }

    /**
     * Removing a license that does not exist counts as success. Any other nonzero code throws
     * Ncg2Exception with the translated message.
     */
    @Override
    public void removeLicenseByCID(String cid, String sid) throws Ncg2Exception
    {
        // 코어 초기화 여부 체크
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        int result = ncgCoreWrapper.LicMgr_RemoveContentsLicense(cid, sid);
        switch (result) {
            // 라이선스가 없는 경우는 무시
            case -268433887:
            case -268433886:
                break;
            case 0:
                break;
            default:
                String errorInfo = Ncg2CoreErrorCode.getErrorMsgFromErrCode(result);
                throw new Ncg2Exception("Failed to remove content license." + errorInfo, result);
        }
    }

    /**
     * Same as removeLicenseByCID, except that the CID and site ID come from the content header.
     */
    @Override
    public void removeLicenseByPath(String contentPathOrUrl) throws Ncg2Exception
    {
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        HeaderInformation headerInfo = getHeaderInfo(contentPathOrUrl);
        int result = ncgCoreWrapper.LicMgr_RemoveContentsLicense(headerInfo.contentID, headerInfo.siteID);

        switch (result) {
            // 라이선스가 없는 경우는 무시
            case -268433887:
            case -268433886:
                break;
            case 0:
                break;
            default:
                String errorInfo = Ncg2CoreErrorCode.getErrorMsgFromErrCode(result);
                throw new Ncg2Exception("Failed to remove content license." + errorInfo, result);
        }
    }

    @Override
    public void removeRODBFile(Context context)
    {
        this.removeRODBFile(context, null);
    }

    /**
     * Without init, this only logs and returns instead of throwing. A null path falls back to the
     * internal files directory, the same default init() uses.
     */
    @Override
    public void removeRODBFile(Context context, String drmDBPath)
    {
        if (ncgCoreWrapper == null){
            Log.d(LOG_TAG, "You must call Ncg2Agent.init() method first.");
            return;
        }
        String path = drmDBPath;
        if(path == null){
            // null일 경우 내부저장소 경로로 지정
            path = context.getFilesDir().getAbsolutePath();
        }

        ncgCoreWrapper.LicMgr_RemoveRODBFile(path);
    }

    /**
     * The native call puts the server's reply into responseBuffer[0]. A server-side error is
     * reported and thrown with the raw request and response attached. The network code becomes
     * Ncg2HttpException with status -1. Other nonzero codes are reported and thrown as
     * Ncg2Exception.
     */
    @Override
    public String sendCustomChannelRequest(String url, String body)
    {
        try {
            // 코어 초기화 여부 체크
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }
            String[] responseBuffer = new String[1];
            int result = ncgCoreWrapper.sendCustomChannelRequest
                    (url, body, httpRequestCallback, responseBuffer);
            // 서버 처리중 에러 발생
            if(result == -268427261)
            {
                int errorCode = ncgCoreWrapper.getLastServerErrorCode();
                String errorMsg = ncgCoreWrapper.getLastServerErrorMsg();
                String rowRequest = ncgCoreWrapper.getLastRequestRowData();
                String plainRequest = ncgCoreWrapper.getLastRequestPlainData();
                String rowResponse = ncgCoreWrapper.getLastResponseRowData();
                String message = String.format("[PKI] Failed to send a custom request. ErrorCode: [%d], ErrorMsg: [%s] ", errorCode, errorMsg);
                Ncg2ServerResponseErrorException exception = new Ncg2ServerResponseErrorException(message, errorCode, errorMsg, rowRequest, plainRequest, rowResponse);
                if(exceptionalEventListener != null) {
                    exceptionalEventListener.logException(exception);
                }
                throw exception;
            }
            // 네트워크 에러
            else if(result == -268435192) {
                String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(result);
                errMsg = "Failed to send a custom request : " + errMsg;
                throw new Ncg2HttpException(url, errMsg, -1);
            } else if(result != 0) {
                String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(result);
                errMsg = "Failed to send a custom request : " + errMsg;
                Ncg2Exception exception = new Ncg2Exception(errMsg, result);
                if(exceptionalEventListener != null) {
                    exceptionalEventListener.logException(exception);
                }
                throw exception;
            }

            return responseBuffer[0];
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public void setExceptionalEventListener(NcgExceptionalEventListener listener)
    {
        // Also used at init time to decide whether the crash-report bridge is attached.
        this.exceptionalEventListener = listener;
    }

    /**
     * Wraps the callback and publishes the adapter in HttpRequestJniCallback's static field. It
     * also hands the adapter to the core if the core already exists; otherwise init() registers
     * it. Passing null clears all three.
     */
    @Override
    public void setHttpRequestCallback(HttpRequestCallback httpRequestCallback)
    {
        if(httpRequestCallback == null) {
            this.httpRequestCallback = null;
        } else {
            this.httpRequestCallback = new HttpCallbackAdapter(httpRequestCallback);
        }
        HttpRequestJniCallback.mRegisteredCallback = this.httpRequestCallback;

        if(ncgCoreWrapper != null) {
            ncgCoreWrapper.setHttpRequestJniCallback(this.httpRequestCallback);
        }
    }

    /**
     * Builds a JSON payload with serial, cid minus its first four characters, device_id, model and
     * app version. The payload is encrypted with the key provider's key and IV and posted to
     * SERIAL_AUTH_URL. The reply is decrypted, and its "response" field is returned as an int; for
     * example, {"response":"0"} returns 0. A missing field gives "" and a NumberFormatException.
     */
    @Override
    public int serialAuthentication(Context context, String[] allowedModels, File file, String serialKey) throws Ncg2Exception
    {
        StringEncrypter se;
        CryptoKeyProvider keyProvider = new CryptoKeyProvider();

        try {
            se = new StringEncrypter(keyProvider.getKey(), keyProvider.getIv());
        } catch (Exception e) {
            throw new Ncg2Exception(e);
        }

        HeaderInformation header = getHeaderInfo(file.getAbsolutePath());
        DeviceManager dm = new DeviceManager(context);

        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("serial", serialKey);
            // Drops the first four characters of the header CID; a CID shorter than four
            // characters throws.
            map.put("cid", header.contentID.substring(4));
            map.put("device_id", dm.getDeviceID());
            map.put("device_model", Build.MODEL);

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appVersion = pInfo.versionName;

            map.put("app_version", appVersion);

            String json = toJsonString(map);

            // The model check happens after the payload is built but before anything is encrypted
            // or sent.
            if(!isDeviceModelAllowed(allowedModels)) {
                throw new Ncg2DeviceNotMatchedException();
            }

            String param;
            try {
                param = se.encrypt(json);
            } catch (Exception e) {
                throw new Ncg2Exception(e);
            }

            Log.d(LOG_TAG, "serial authentication request++");
            String result = sendPostRequest(SERIAL_AUTH_URL, param);
            Log.d(LOG_TAG, "serial authentication request--");

            try {
                result = se.decrypt(result);
            } catch (Exception e)
            {
                throw new Ncg2Exception(e);
            }

            // An empty decryption result is treated as an unreadable response.
            if(result.equals("")) {
                String error = String.format("Failed to decrypt a response from the %s.", SERIAL_AUTH_URL);
                throw new Ncg2Exception(error);
            }

            JSONObject jObj = new JSONObject(result);
            String responseCode = getJsonStringOrEmpty(jObj,"response");
            return Integer.parseInt(responseCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new Ncg2Exception(e);
        } catch (JSONException e) {
            throw new Ncg2Exception(e);
        }
    }

    @Override
    public void setRootingCheckLevel(int level)
    {
        // Forwards the level to the core.
        ncgCoreWrapper.setRootingCheckLevel(level);
    }

    /**
     * Asks the core to initialize secure time and check the app ID, passing the package name,
     * policy code, execution limit, license server URL and HTTP callback. The returned code is
     * mapped to a typed exception, with two codes sharing Ncg2DeviceTimeModifiedException. Callers
     * on the DH path and in InitTask depend on the exception to tell failure apart.
     */
    @Override
    public void updateSecureTime() throws Ncg2Exception
    {
        int policyCode = offlineSupportPolicy.getPolicyCode();
        int errorCode = ncgCoreWrapper.initSecureTimeAndCheckAppID(appContext.getPackageName(), policyCode, executionLimitCount,
                LICENSE_SERVER_URL, httpRequestCallback);

        switch (errorCode) {
            case 0:
                return;
            case -268434362:
            case -268433663:
                throw new Ncg2DeviceTimeModifiedException();
            case -268433664:
                throw new Ncg2SecureTimeInitException();
            case -268433662:
                throw new Ncg2NotAuthorizedAppID();
            default:
                throw new Ncg2Exception("initSecureClock() failed!" + Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode), errorCode);
        }
    }

    @Override
    public NcgCenc getNcgCenc()
    {
        // Returns the single CENC helper, shared by all callers and cleared by release().
        return cencHelper;
    }

    @Override
    public long getNcgCoreContext()
    {
        // Exposes the core's native context handle as a raw long.
        return ncgCoreWrapper.getNcgCoreContext();
    }

    /**
     * Checks a fixed list of package names with PackageManager. The first installed one returns
     * true, and NameNotFoundException is treated as "not installed".
     */
    private boolean hasSuperUserApp() {
        String superuser[] = {
                "com.noshufou.android.su",
                "com.thirdparty.superuser",
                "eu.chainfire.supersu",
                "eu.chainfire.supersu.pro",
                "com.koushikdutta.superuser",
                "com.zachspong.temprootremovejb",
                "com.ramdroid.appquarantine"
        };

        for(int i = 0; i < superuser.length; i++){
            PackageManager pm = appContext.getPackageManager();
            try
            {
                if(pm.getApplicationInfo(superuser[i], PackageManager.GET_META_DATA) != null)
                {
                    return true;
                }
            }
            catch(PackageManager.NameNotFoundException e)
            {
                continue;
            }
        }

        return false;
    }


    public boolean isDeviceRooted2(){
        // Any nonzero native result counts as rooted.
        if (ncgCoreWrapper.isDeviceRooted() == 0) {
            logDebug("isDeviceRooted() : false");
            return false;
        } else {
            logDebug("isDeviceRooted() : true");
            return true;
        }
    }


    @Override
    public String getSecureDeviceID() {
        return secureDeviceId;
    }

    /**
     * Package-private and read directly at most call sites; it is set by
     * setExceptionalEventListener.
     */
    NcgExceptionalEventListener exceptionalEventListener;
    private boolean initialized = false;
    /**
     * Default true, which selects the DeviceManager branch in init(); enableDirectlyDeviceID()
     * turns it off.
     */
    private boolean useDirectDeviceId = true;

    private String toJsonString(HashMap<String, String> map) throws JSONException {
        // Pretty-prints with an indent of 2; the result is the plaintext that serialAuthentication
        // encrypts.
        return new JSONObject(map).toString(2);
    }

    /**
     * Performs one DH license exchange for the values given at construction. The core builds the
     * request and later parses the reply, and this class carries the bytes over HTTP in between.
     * onlyProsign carries the caller's v2Mode into the parse step.
     */
    class LicenseRequest
    {
        String cid;
        String userId;
        String extraParam;
        String acquisitionURL;
        String responseMessage = "";
        private boolean onlyProsign;

        LicenseRequest(String cid, String userId, String extraParam, String acquisitionURL, boolean onlyProsign)
        {
            this.cid = cid;
            this.userId = userId;
            this.extraParam = extraParam;
            this.acquisitionURL = acquisitionURL;
            this.onlyProsign = onlyProsign;
        }

        /**
         * Has three steps, and the first nonzero code is returned: build the request in the core,
         * post it, then parse and save the reply. 0 means the license was stored. Codes from 1000
         * to 9999 come from the server's result attribute.
         */
        int requestLicense() {
            // Null 체크
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }

            // RO 요청메시지 생성
            int errorCode = 0;
            // 2048 bytes are given to the core, which reports the used length in requestBufLen[0].
            byte[] requestBuf = new byte[2048];
            int[] requestBufLen = new int[2];

            errorCode = ncgCoreWrapper.LicMgr_MakeContentsRORequestMsg(cid, userId, extraParam, requestBuf, requestBufLen);

            if (isErrorCode(errorCode)) {
                return errorCode;
            }

            // 서버로부터 라이선스를 받는다.
            errorCode = postLicenseMessage(requestBuf, requestBufLen[0], acquisitionURL);
            if (isErrorCode(errorCode)) {
                logNativeError("NCG_GetContentsLicense()", errorCode);
                return errorCode;
            }

            // 응답 메시지를 파싱하여 라이선스 정보를 저장한다.
            errorCode = ncgCoreWrapper.LicMgr_ParseAndSaveROMsg(responseMessage, onlyProsign);

            return errorCode;
        }

        /**
         * Sends the first sizeToWrite request bytes as the POST body and reads the whole reply. It
         * then returns the server's integer result, or a local error code if something fails. Each
         * byte is turned into one char, so byte values 0–127 map to the same characters.
         */
        private int postLicenseMessage(byte[] out, int sizeToWrite, String url) {
            // 변수 초기화
            OutputStreamWriter writer = null;
            BufferedReader reader = null;
            int errorCode = 0;

            char[] temp = new char[sizeToWrite];

            for (int i = 0; i < sizeToWrite; ++i) {
                temp[i] = (char) out[i];
            }
            String message = String.copyValueOf(temp);


            message.trim();

            logDebug("URL     : " + url);
            logDebug("Post Msg: " + message);

            try {
                // Post 전송
                URL postURL = new URL(url);
                URLConnection connection = postURL.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(CONNECT_TIMEOUT_MS);
                connection.setDoOutput(true);

                // Setting doOutput makes this a POST. The body is written with the default charset
                // and flushed before the response is read.
                writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(message);
                writer.flush();

                // 서버로부터 응답 받은 데이터 읽기
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "euc-kr"));

                String line;
                responseMessage = "";
                do {
                    line = reader.readLine();
                    if (line != null) {
                        responseMessage = responseMessage + line;
                    }
                }
                while (line != null);

                responseMessage = responseMessage.trim();

                logDebug("RO: " + responseMessage);

                // 응답의 상세 메시지 저장
                lastServerMessage = Util.parserAttr(responseMessage, "response", "message");

                // 응답 처리
                String result = Util.parserAttr(responseMessage, "response", "result").replace("'", "").replace("\"", "");


                logDebug("result : " + result);
                logDebug("message : " + lastServerMessage);

                errorCode = Integer.valueOf(result);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "[NCG_ProcessPostMsg] Timeout : " + e.getMessage());
                errorCode = -251658236;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "[NCG_ProcessPostMsg] NCGERR_INVALID_XML_RESPONSE : " + e.getMessage());
                // A non-numeric result attribute gives this code instead of an exception.
                errorCode = -268434678;
            } catch (IOException e) {
                logDebug("[NCG_ProcessPostMsg] Error : " + e.getMessage());
                e.printStackTrace();
                Log.d(LOG_TAG, "[NCG_ProcessPostMsg] Error : " + e.getMessage());
                // Other I/O failures map to this code; the acquisition switch handles it in the
                // card-access case.
                errorCode = -268427263;
            } catch (Exception e) {
                logDebug("[NCG_ProcessPostMsg] Error : " + e.getMessage());
                e.printStackTrace();
                Log.d(LOG_TAG, "[NCG_ProcessPostMsg] Error : " + e.getMessage());
                // Any other failure maps to the code that callers report as a network error.
                errorCode = -268435192;
            } finally{
                if(writer != null){
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(reader != null){
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return (errorCode);
        }
    }

    // Logger //
    protected void logDebug(String msg) {
        if(!logEnabled) {
            return;
        }

        String line = callerClassSimpleName(2);
        Log.i(LOG_TAG, line + "NA]: " + msg);
    }


    /**
     * Takes the class name of the stack frame at the given depth and keeps the text after its last
     * dot. For example, "a.b.Foo$Bar" becomes "Foo$Bar".
     */
    private String callerClassSimpleName(int startDepth) {
        String caller = new Throwable().getStackTrace()[startDepth].getClassName();
        String callerClassName = null;

        if (null == caller ) {
            StackTraceElement methodFrame = new Exception().getStackTrace()[startDepth];
            StackTraceElement lineFrame = new Throwable().getStackTrace()[startDepth];
            callerClassName = String.format("%s:%s[%s]", caller, methodFrame.getMethodName(), lineFrame.getLineNumber());
        }
        else {
            String[] tokens = caller.split("\\.");
            if(null == tokens || tokens.length <= 1) {
                callerClassName = caller;
            }
            else {
                callerClassName = tokens[tokens.length - 1];
            }
        }

        return callerClassName;
    }

    // /Logger //

    private CencDecryptor cencHelper = new CencDecryptor();

    /**
     * Holds one native CENC context. The flags require prepareCencDecrypt, then setLicense, then
     * decryptCencSample; setLicense throws if not prepared, and decrypt throws if either earlier
     * step is missing. clearCencDecrypt releases the context.
     */
    private class CencDecryptor implements NcgCenc
    {
        private CencDecryptor()
        {
        }

        @Override
        public int prepareCencDecrypt() throws Ncg2CencException
        {
            // Every prepare call drops the current license, even when the existing context is
            // reused, so setLicense must follow again.
            cencLicenseSet = false;
            if(cencPrepared && (cencContext != 0)) return 0;
            cencContext = ncgCoreWrapper.createNcgCencContext();

            // If preparation fails, the created context stays in cencContext; clearCencDecrypt
            // destroys it later.
            int errorCode = ncgCoreWrapper.prepareCencDecrypt(cencContext);
            if (errorCode != 0) {
                cencPrepared = false;
                throw new Ncg2CencException("Failed to prepare.");
            }


            cencPrepared = true;

            return errorCode;
        }

        /**
         * Clears before destroying, and the context handle is zeroed so a repeated call does
         * nothing.
         */
        @Override
        public void clearCencDecrypt()
        {
            cencLicenseSet = false;

            if (cencPrepared) {
                ncgCoreWrapper.clearCencDecrypt(cencContext);
                cencPrepared = false;
            }
            if (cencContext != 0) {
                ncgCoreWrapper.destroyNcgCencContext(cencContext);
                cencContext = 0;
            }
        }

        /**
         * Binds a CID and site ID to the prepared context. A date-related failure first logs the
         * current secure time. Any failure reports an Ncg2InvalidLicenseException that includes
         * the license details. cencLicenseSet becomes true only on success.
         */
        @Override
        public int setLicense(String cid, String sid)
        {
            try {
                cencLicenseSet = false;

                if(!cencPrepared) {
                    throw new Ncg2CencException("Ncg2Cenc is not prepared.\nprepareCencDecrypt() is required.");
                }

                int errorCode = ncgCoreWrapper.setLicenseForCenc(cencContext, cid, sid);

                // 사용 기간 전/만료된 라이선스
                if(-268433903 == errorCode
                        || -268433902 == errorCode) {
                    Log.e(LOG_TAG, "[NCG_SetLicense] Current GMT Time ["+ getCurrentSecureTime() +"]");
                }

                if (errorCode != 0) {
                    String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);
                    String licenseInfo = getLicenseInfoByCID(cid, sid).toString();
                    Ncg2InvalidLicenseException exception = new Ncg2InvalidLicenseException(errMsg, errorCode, cid, "", licenseInfo);
                    if(exceptionalEventListener != null) {
                        exceptionalEventListener.logException(exception);
                    }
                    throw exception;
                }

                cencLicenseSet = true;
                return errorCode;
            } catch (Throwable t) {
                throw rethrowUnchecked(t);
            }
        }

        /**
         * Samples alternate clear and encrypted runs. The encrypted runs are gathered into one
         * buffer, decrypted in one native call and scattered back between the clear runs. For
         * example, clearSize {2,3} and encSize {4,1} on 10 bytes gathers bytes 2–5 and 9. The
         * result then holds clear 0–1, decrypted 2–5, clear 6–8 and decrypted 9.
         */
        @Override
        public byte[] decryptCencSample(byte[] ivOfSample, int subSampleCount, int[] clearSize, int[] encSize, byte[] sourceByte) throws Ncg2CencException
        {
            if (!cencPrepared)
                throw new Ncg2CencException("Ncg2Cenc is not prepared.\nprepareCencDecrypt() is required.");

            if (!cencLicenseSet)
                throw new Ncg2CencException("No license is set.\nsetLicense() is required.");

            byte[] resultByte = new byte[sourceByte.length];
            byte[] encryptedByte = new byte[sourceByte.length];

            // The IV must be exactly 16 bytes; this is checked before any copying.
            if (ivOfSample.length != 16) {
                String errMsg = String.format("IV length is [%d] bytes. It must be 16 bytes.", ivOfSample.length);
                throw new Ncg2CencException(errMsg);
            }

            int srcPos = 0;
            int desPos = 0;

            for (int i = 0; i < subSampleCount; ++i) {
                srcPos += clearSize[i];
                System.arraycopy(sourceByte, srcPos, encryptedByte, desPos, encSize[i]);
                srcPos += encSize[i];

                desPos += encSize[i];
            }
            // Sized to the total of all encrypted runs, which is desPos after the gather loop.
            byte[] decryptedBytes = new byte[desPos];
            int errorCode = ncgCoreWrapper.decryptCencSample(cencContext, ivOfSample, encryptedByte, decryptedBytes.length, decryptedBytes);
            if (errorCode != 0) {
                throw new Ncg2CencException("NCG_DecryptCencSample() failed!." + Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode));
            }

            srcPos = 0;
            desPos = 0;

            for (int i = 0; i < subSampleCount; ++i) {
                // Bytes past the last subsample are never copied and stay zero in the result.
                System.arraycopy(sourceByte, srcPos, resultByte, srcPos, clearSize[i]);
                srcPos += clearSize[i];

                System.arraycopy(decryptedBytes, desPos, resultByte, srcPos, encSize[i]);
                srcPos += encSize[i];

                desPos += encSize[i];
            }
            return resultByte;
        }

        private boolean cencPrepared = false;
        private boolean cencLicenseSet = false;
        private long cencContext = 0;
    }

    /**
     * First looks for a running service whose process name is in the set; a match returns true at
     * once. Otherwise the answer comes from the core: 0 means not virtual, and any other value
     * means virtual.
     */
    public boolean isVirtualEnvironment() {
        HashSet<String> processNameList = new HashSet<String>();
        processNameList.add("com.android.emu.coreservice");
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfoList = manager.getRunningServices(Integer.MAX_VALUE);

        for(int i=0; i<runningServiceInfoList.size(); i++) {
            for(String processName : processNameList) {
                if (runningServiceInfoList.get(i).process.equals(processName)) {
                    Log.d(LOG_TAG, runningServiceInfoList.get(i).process + " / " + processName);
                    return true;
                }
            }
        }

        int virtual = ncgCoreWrapper.isVirtualMachine();

        if (virtual == 0) {
            Log.d(LOG_TAG, "virtual false");
            return false;
        } else {
            Log.d(LOG_TAG, "virtual true");
            return true;
        }
    }

    /**
     * The core fills byte buffers, which are copied into the caller's char arrays only when their
     * first byte is nonzero. Dates use 20 bytes, so the callers' 21-char arrays keep a final zero.
     * A nonzero code is only logged and then returned; getLicenseInfoByCID ignores it.
     */
    private int getLicenseInfoEx(String cid, String sid, char[] startDate, char[] endDate, int[] mVefificationMethod, long[] timeLimit, long[] totalCount, long[] remainCount, char[] ext) {
        // 네이티브 결과 버퍼
        byte[] startDateBytes = new byte[20];
        byte[] endDateBytes = new byte[20];
        byte[] extBytes = new byte[256];

        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        int errorCode = ncgCoreWrapper.getLicenseInfoExByCID(cid, sid, startDateBytes, endDateBytes, mVefificationMethod, timeLimit, totalCount, remainCount, extBytes);

        if (isErrorCode(errorCode)) {
            logNativeError("NCG_GetLicenseInfo()", errorCode);
        }

        // 받아온 값을 변환하여 리턴값에 세팅
        if (startDateBytes[0] != 0x0) {
            for (int i = 0; i < 20; i++)
                startDate[i] = (char) startDateBytes[i];
        }

        if (endDateBytes[0] != 0x0) {
            for (int j = 0; j < 20; j++)
                endDate[j] = (char) endDateBytes[j];
        }

        if( ext != null && extBytes[0] != 0x0 ){
            for (int k = 0; k < 256; k++)
                ext[k] = (char) extBytes[k];
        }

        return errorCode;
    }

    /**
     * Any nonzero code counts as an error.
     */
    private boolean isErrorCode(int errorCode) {
        if (errorCode != 0)
            return true;
        else
            return false;
    }



    /**
     * Logs the code in hex. %x prints the two's-complement form, so -1 appears as ffffffff.
     */
    private void logNativeError(String nativeCall, int error) {
        if(!logEnabled) {
            return;
        }

        String line = callerClassSimpleName(2);
        Log.i(LOG_TAG, line + "NA]: " + nativeCall + String.format(": %x", error));
    }

    /**
     * Maps the native validity code to a LicenseValidation value, with three codes sharing
     * NotExistLicense. An unlisted code is logged and thrown as Ncg2Exception. The message
     * includes the hex code and the last server message, which may belong to an earlier request.
     */
    private LicenseValidation getLicenseValidation(String cid, String sid) {
        try {
            int errorCode = ncgCoreWrapper.checkLicenseValidationByCID(cid, sid);
            switch (errorCode) {
                case -268433902:
                    return LicenseValidation.ExpiredLicense;
                case -268433903:
                    return LicenseValidation.BeforeStartDate;
                case -268433901:
                    return LicenseValidation.ExceededPlayCount;
                case -268434410:
                case -268434329:
                case -268433918:
                    return LicenseValidation.NotExistLicense;
                case -268433662:
                    return LicenseValidation.NotAuthorizedAppID;
                case -268433663:
                    return LicenseValidation.DeviceTimeModified;
                case -268435191:
                    return LicenseValidation.OfflineStatusTooLong;
                case -268435184:
                    return LicenseValidation.OfflineNotSupported;
                case -268435194:
                    return LicenseValidation.RootedDeviceDisallowed;
                case 0:
                    return LicenseValidation.ValidLicense;
                default:
                    String errorInfo = String.format("Failed to check license. cid(%s)\nLicenseResultMessage : %s\nError Code : %s\nError Info : %s\n",
                            cid, lastServerMessage, Integer.toHexString(errorCode), Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode));
                    logDebug(errorInfo);

                    Ncg2Exception e = new Ncg2Exception(errorInfo, errorCode);
                    throw e;

            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Matches by substring, so a model such as "IM-A870S" also counts.
     */
    private boolean isLowPerformanceDevice(String deviceModel) {
        String[] lowDevices = new String[]{
                "IM-A870",
                "IM-A830"
        };

        for(String model : lowDevices){
            if( deviceModel.contains(model) ) {
                return true;
            }
        }
        return false;
    }

    private boolean isServerErrorRange(int errorCode)
    {
        // Inclusive at both ends: 1000 and 9999 are in range, 999 and 10000 are not.
        return errorCode >= 1000 && errorCode <= 9999;
    }

    /**
     * Returns the text between the last "<cid>" and the last "</cid>" in the header text; the 5
     * skips the opening tag. With no opening tag, "" is returned.
     */
    public String extractCidFromFile(String ncg_file_url)
    {
        String cid = "";
        String str = Util.readFile(ncg_file_url, 1024);
        int position = str.lastIndexOf("<cid>");

        if (position != -1){
            int endPosition = str.lastIndexOf("</cid>");
            cid = str.substring(position + 5, endPosition);
        }
        return cid;
    }

    /**
     * Fetches only the first 2048 bytes with a Range request and accepts 200 or 206. The total
     * size comes from the part after "/" in Content-Range; for example, "bytes 0-2047/123456"
     * gives 123456. Any IOException becomes Ncg2HttpException with status -1.
     */
    private HeaderBuffer downloadHeaderBuffer(String url) throws Ncg2HttpException
    {
        HeaderBuffer headerBuffer = new HeaderBuffer();
        headerBuffer.url = url;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL urlObj = new URL(url);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            // The range 0–2047 matches the HeaderBuffer array size.
            urlConnection.setRequestProperty("Range", "bytes=0-2047");
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.setReadTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            String responseMessage = urlConnection.getResponseMessage();


            if (!(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL))
                throw new Ncg2HttpException(url, responseMessage, responseCode);

            String rangeValue = urlConnection.getHeaderField("Content-Range");
            if (rangeValue != null) {
                String[] splitValue = rangeValue.split("/");

                // if cannot use Range header, check invalid response
                if (splitValue.length > 1)
                    headerBuffer.totalSize = Long.parseLong(splitValue[1]);
            }

            inputStream = urlConnection.getInputStream();

            int totalReadSize = 0; // 전체 읽은 데이터 양

            while (true) {
                int readSize = inputStream.read(headerBuffer.buffer, totalReadSize, headerBuffer.buffer.length - totalReadSize);
                if (readSize <= 0)
                    break;
                totalReadSize += readSize;
                // Reading stops once at least 2047 bytes are in, or at end of stream, so a full
                // header needs no further reads.
                if (totalReadSize >= headerBuffer.buffer.length - 1)
                    break;
            }
            headerBuffer.length = totalReadSize;

        } catch (IOException e) {
            throw new Ncg2HttpException(e, url, e.getMessage(), -1);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return headerBuffer;
    }

    /**
     * Wraps the listener and publishes the bridge in CrashReportJniCallback's static field, and on
     * the core if it exists. Passing null clears both.
     */
    public void setCrashReportListener(NcgExceptionalEventListener listener)
    {
        if(listener == null) {
            this.crashReportCallback = null;
        } else {
            this.crashReportCallback = new CrashReportListenerBridge(listener);
        }
        CrashReportJniCallback.mRegisteredCallback = this.crashReportCallback;

        if(ncgCoreWrapper != null) {
            ncgCoreWrapper.setCrashReportJniCallback(crashReportCallback);
        }
    }

    /**
     * For HTTP sources, the header is downloaded once per URL and the whole 2048-byte buffer is
     * given to the core's header check. For local paths, the core checks the file itself. A native
     * result of 1 means NCG content.
     */
    private boolean isNcgContentCheck(String contentPathOrUrl, boolean isHttp) throws Ncg2HttpException
    {
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        boolean retVal = false;

        // check http file
        if (isHttp) {
            // 최초 HTTP 요청시 or 신규 Url 셋팅시
            if (cachedHeaderBuffer == null || cachedHeaderBuffer.url.compareTo(contentPathOrUrl) != 0) {
                // A different URL replaces the cache, so alternating between two URLs downloads
                // again each time.
                cachedHeaderBuffer = downloadHeaderBuffer(contentPathOrUrl);
            }

            // ncg 헤더정보 확인
            int ncgYN = ncgCoreWrapper.isNcgHeader(cachedHeaderBuffer.buffer);
            if (ncgYN == 1)
                retVal = true;
            else
                retVal = false;

            // http 형식이 아닌 파일
        } else {
            // ncg 헤더정보 확인
            int ncgYN = ncgCoreWrapper.isNcgFile(contentPathOrUrl);
            if (ncgYN == 1)
                retVal = true;
            else
                retVal = false;
        }

        return retVal;
    }

    /**
     * Clears the existing custom headers first, so the map replaces the previous set and an empty
     * map removes them all.
     */
    void setHttpCustomHeaders(Map<String, String> headers)
    {
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }
        clearHttpCustomHeaders();

        for(String key : headers.keySet()) {

            String value = headers.get(key);
            ncgCoreWrapper.addHttpCustomHeader(key, value);
        }
    }

    protected void clearHttpCustomHeaders()
    {
        if (ncgCoreWrapper == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }
        // Removes every custom header that setHttpCustomHeaders added.
        ncgCoreWrapper.clearHttpCustomHeader();
    }

    /**
     * Wraps one native file context. fileOpened becomes true only after open() fully succeeds, and
     * fileReady only after prepare() succeeds. read, seek, the pointer query and the stream's
     * reset and skip all require both. close() destroys the context and clears both flags.
     */
    private class NcgFileImpl implements NcgFile
    {
        private boolean fileOpened = false;
        private boolean fileReady;
        private long fileContext;
        private String licensePath;
        private HeaderInformation headerInfo;

        NcgFileImpl() {
        }

        /**
         * Adapts the decrypting reads to InputStream. End of stream is reported as -1 when a read
         * returns zero bytes, and close() closes the underlying file.
         */
        private class NcgFileInputStream extends InputStream
        {
            @Override
            public int read() throws IOException {
                // A 1024-byte array is used, but only 1 byte is requested; the byte is masked to
                // 0–255.
                byte[] readBytes = new byte[1024];
                long readCount;
                try {
                    readCount = NcgFileImpl.this.read(readBytes, 1);
                } catch (Ncg2Exception e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }

                byte b = readBytes[0];
                if (readCount < 1)
                    return -1;
                else
                    return b & 0xFF;
            }

            @Override
            public int read(byte[] buff) throws IOException {
                return read(buff, 0, buff.length);
            }

            @Override
            public int read(byte[] buff, int offset, int length) throws IOException {
                // Rejects an offset and length that would run past the array. The data is read
                // into a temporary buffer and then copied to the offset.
                if (buff.length < offset + length)
                    throw new IndexOutOfBoundsException("Too long length");

                byte[] tmpBuff = new byte[buff.length];
                long readCount;
                try {
                    readCount = NcgFileImpl.this.read(tmpBuff, length);

                    for (int i = 0; i < readCount; ++i) {
                        if (offset + i >= offset + length)
                            break;

                        buff[offset + i] = tmpBuff[i];
                    }
                } catch (Ncg2Exception e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }

                // Zero bytes read with a positive length means end of stream; a zero-length
                // request returns 0.
                return (readCount == 0 && length > 0) ? -1 : (int)readCount;
            }

            @Override
            public int available() throws IOException {
                // Reports the remaining content size capped at 10,240; for example, 5,000 bytes
                // left returns 5,000.
                long totalSize = ncgCoreWrapper.getContentSize(fileContext);


                try {
                    long remaining = totalSize - NcgFileImpl.this.getCurrentFilePointer();
                    final int CHUNK_SIZE = 1024 * 10;
                    if (remaining >= CHUNK_SIZE)
                        return CHUNK_SIZE;
                    else
                        return (int)remaining;
                } catch (Ncg2Exception e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
            }

            @Override
            public void reset() throws IOException {
                if (ncgCoreWrapper == null) {
                    throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
                }
                if(!fileOpened) {
                    throw new IllegalStateException();
                }
                if(!fileReady) {
                    throw new IllegalStateException("Not Prepared");
                }
                // markSupported() is always false, so after the state checks this always throws
                // IOException.
                if(!markSupported())
                {
                    throw new IOException("mark/reset not supported");
                }
            }

            @Override
            public long skip(long byteCount) throws IOException
            {
                if (ncgCoreWrapper == null) {
                    throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
                }
                if(!fileOpened) {
                    throw new IllegalStateException();
                }
                if(!fileReady) {
                    throw new IllegalStateException("Not Prepared");
                }
                if ( byteCount < 0 ) {
                    throw new IOException("파일 시작 앞으로 파일 포인터를 이동하려고 했습니다");
                }

                try {
                    // A forward relative seek. The requested count is returned as given, whatever
                    // the native layer did at the end of the file.
                    seek(byteCount, SeekMethod.Current);
                } catch(Ncg2Exception ex) {
                    ex.printStackTrace();
                    throw new IOException(ex.getMessage());
                }

                return byteCount;
            }

            @Override
            public void mark(int readlimit) {
            }

            @Override
            public boolean markSupported() {
                return false;
            }

            @Override
            public void close() {
                NcgFileImpl.this.close();
            }
        }

        @Override
        public InputStream getInputStream()
        {
            return new NcgFileInputStream();
        }

        @Override
        public long getCurrentFilePointer() throws Ncg2Exception
        {
            // Null 체크
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }

            // Open
            if(!fileOpened) {
                throw new IllegalStateException();
            }

            // status check
            if(!fileReady) {
                throw new IllegalStateException("Not Prepared");
            }

            // A negative position is treated as a native failure.
            long pos = ncgCoreWrapper.NcgFile_ftell(fileContext);
            if(pos < 0) {
                throw new Ncg2Exception("NCG_ftell() failed!.");
            }

            return pos;
        }

        @Override
        public int getHeaderSize()
        {
            // Has no state checks; processAfterDownload calls it after open(path, false), while
            // fileReady is still false.
            return (int) ncgCoreWrapper.getHeaderSize(fileContext);
        }

        @Override
        public void open(String pathOrUrl)
        {
            this.open(pathOrUrl, true);
        }

        /**
         * Requires init, then asks the core to open and verify the path on this object's context;
         * the native code is returned unchanged.
         */
        private int openAndVerifyFile(String pathOrUrl)
        {
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }
            int errorCode = ncgCoreWrapper.openAndVerifyFile(fileContext, pathOrUrl, 1);
            return errorCode;
        }

        /**
         * The native context is created first and the content type checked next. Then licensePath
         * and the shared lastContentPath are set and the file is opened and verified. With
         * prepare=true, the license is applied before fileOpened becomes true. Any failure leaves
         * fileOpened false.
         */
        @Override
        public void open(String pathOrUrl, boolean prepare)
        {
            try {
                fileContext = ncgCoreWrapper.createNcgFileContext();

                if(!isNcgContent(pathOrUrl))
                {
                    throw new Ncg2InvalidNcgFileException(pathOrUrl);
                }

                licensePath = pathOrUrl;
                lastContentPath = pathOrUrl;

                int errorCode = openAndVerifyFile(pathOrUrl);

                if (errorCode != 0) {
                    Ncg2Exception exception = new Ncg2Exception("NCG_OpenNCGFile() failed!" + Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode), errorCode);
                    if(exceptionalEventListener != null) {
                        exceptionalEventListener.logException(exception);
                    }
                    throw exception;
                } else {
                    if (prepare)
                        prepare();
                }

                fileOpened = true;
            } catch (Throwable t) {
                throw rethrowUnchecked(t);
            }
        }

        /**
         * Applies the license to the opened context. One native code is treated as success, and
         * date-related codes also log the current secure time. The code is returned for prepare()
         * to act on.
         */
        public int setLicenseForFile()
        {
            // Null 체크
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }

            // 로컬 파일인 경우 헤더 확인
            if (!Util.isHttp(lastContentPath)) {
                String cid = extractCidFromFile(lastContentPath);
                HeaderInformation headerInfo = getHeaderInfo(lastContentPath);
            }

            // Only this call's result decides success; the header reads above do not affect it.
            int errorCode = ncgCoreWrapper.setLicense(fileContext);

            if(-268433871 == errorCode) {
                errorCode = 0;
            }

            // 사용 기간 전/만료된 라이선스
            if(-268433903 == errorCode
                    || -268433902 == errorCode) {
                Log.e(LOG_TAG, "[NCG_SetLicense] Current GMT Time ["+ getCurrentSecureTime() +"]");
            }

            return errorCode;
        }

        /**
         * Header information is read once, from the shared lastContentPath, and kept. A license
         * failure reports an Ncg2InvalidLicenseException with the license details attached.
         * fileReady becomes true only on success.
         */
        @Override
        public void prepare()
        {
            try {
                if (headerInfo == null) {
                    headerInfo = getHeaderInfo(lastContentPath);
                }
                int errorCode = setLicenseForFile();

                if (errorCode != 0) {
                    String errMsg = String.format("Invalid License Path : [%s]\nError Info: [%s]", licensePath, Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode));
                    String detail = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode) + getLicenseInfoByCID(headerInfo.contentID, headerInfo.siteID).toString();
                    Ncg2InvalidLicenseException exception = new Ncg2InvalidLicenseException(errMsg, errorCode, headerInfo.contentID, lastContentPath, detail);
                    if(exceptionalEventListener != null) {
                        exceptionalEventListener.logException(exception);
                    }
                    throw exception;
                }

                fileReady = true;
            } catch (Throwable t) {
                throw rethrowUnchecked(t);
            }
        }

        /**
         * Returns the number of bytes the core actually read; 0 at the end of the content. A
         * nonzero native code throws.
         */
        @Override
        public long read(byte[] outBuffer, long amountToRead) throws Ncg2Exception {
            // Null 체크
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }

            // Open
            if(!fileOpened) {
                throw new IllegalStateException();
            }

            // status check
            if(!fileReady) {
                throw new IllegalStateException("Not Prepared");
            }

            long[] numberOfBytesRead = new long[1];

            int errorCode = ncgCoreWrapper.NcgFile_fread(fileContext, outBuffer, amountToRead, numberOfBytesRead);

            if(errorCode == 0) {
                return numberOfBytesRead[0];
            } else {
                throw new Ncg2Exception("NCG_fread() failed!." + Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode), errorCode);
            }
        }

        @Override
        public void seek(long offset, SeekMethod method) throws Ncg2Exception
        {
            // Null 체크
            if (ncgCoreWrapper == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }

            // Open
            if(!fileOpened) {
                throw new IllegalStateException();
            }

            // status check
            if(!fileReady) {
                throw new IllegalStateException("Not Prepared");
            }

            int whence;
            // Maps to the C fseek whence values 0, 1 and 2 for begin, current and end.
            if ( method == SeekMethod.Begin ) whence = 0;
            else if(method == SeekMethod.Current) whence = 1;
            else whence = 2;

            // Seek
            int errorCode = ncgCoreWrapper.NcgFile_fseek(fileContext, offset, whence);
            if(errorCode != 0) {
                throw new Ncg2Exception("NCG_fseek() failed!." + Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode), errorCode);
            }
        }

        @Override
        public void close()
        {
            // Runs without state checks, so it is also used on a partly opened file; both flags
            // are cleared afterwards.
            ncgCoreWrapper.closeFile(fileContext);
            ncgCoreWrapper.destroyNcgFileContext(fileContext);
            fileOpened = false;
            fileReady = false;
        }

        @Override
        public int decreasePlayCount()
        {
            // Returns the native result code for the caller to check.
            int errorCode = ncgCoreWrapper.decreaseRemainPlayCount(fileContext);
            return errorCode;
        }

    }

    /**
     * Holds one downloaded header. buffer is sized to the 2048-byte Range request, length is the
     * number of bytes read, totalSize comes from Content-Range and stays 0 when it is absent, and
     * url is the cache key.
     */
    public class HeaderBuffer
    {
        byte[] buffer = new byte[2048];
        int length;
        long totalSize;
        String url = "";
    }

    // 검사 예외를 선언 없이 그대로 호출자에게 전달한다.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // At the call sites, T is inferred as RuntimeException, so the compiler asks for no throws
        // clause. The cast is erased at runtime, so the original throwable propagates unchanged.
        // Callers write "throw rethrowUnchecked(t)" so the compiler also sees that branch end.
        throw (T) t;
    }
}
