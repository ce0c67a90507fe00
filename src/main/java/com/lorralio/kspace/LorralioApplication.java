package com.lorralio.kspace;

import android.app.Application;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app. Holds the LMS address and the state shared by the screens of one run.
 *
 * The LMS address is a setting: system properties lorralio.baseUrl and lorralio.contextPath
 * (default http://127.0.0.1:8080 and none), and lorralio.primaryHost / lorralio.secondaryHost for
 * the content hosts (default the LMS host).
 */
public class LorralioApplication extends Application {

    static final String TAG = "LorralioApplication";

    public static String baseUrl = System.getProperty("lorralio.baseUrl", "http://127.0.0.1:8080");
    public static String contextPath = System.getProperty("lorralio.contextPath", "");
    public static String primaryHost = System.getProperty("lorralio.primaryHost", hostOf(baseUrl));
    public static String secondaryHost = System.getProperty("lorralio.secondaryHost", hostOf(baseUrl));

    public static boolean isMonitoring = false;  // 모니터링, 부서담당 학습
    public static String lastSubjCode = "";      // "스트리밍 강의입니다" 안내를 마지막으로 한 과목
    public static int lastLessonNo = 0;          // 그 차시

    public String downloadPath;                  // 다운로드 받은 동영상 폴더

    @Override
    public void onCreate() {
        super.onCreate();
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        downloadPath = new File(dir, "download").getPath();
    }

    /** "http://host:port/..." -> "host:port" */
    static String hostOf(String url) {
        String rest = url.substring(url.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    /** GET the url and parse the answer as a JSON object; null when the call or the answer fails. */
    public JSONObject getJson(String url) {
        return fetchJson(url);
    }

    static JSONObject fetchJson(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + " -> HTTP " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, url + " -> " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
