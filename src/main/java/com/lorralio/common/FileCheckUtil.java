package com.lorralio.common;

import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileCheckUtil {

    private static final int TIMEOUT = 10000;

    /**
     * Whether the video at url can be had: for http(s) the server answers a HEAD (or, when it
     * refuses HEAD, a GET) with a status from 200 to 399; anything else is a local file, as a path
     * or a file: URI, that must exist.
     */
    public static boolean exists(final String url) {
        if (url == null || url.length() == 0) return false;
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            String path = lower.startsWith("file:") ? Uri.parse(url).getPath() : url;
            return path != null && new File(path).exists();
        }
        // The screens check from the UI thread, where Android refuses network access, so the
        // request runs on a thread of its own and the caller waits for its answer.
        final boolean[] found = new boolean[1];
        Thread check = new Thread(new Runnable() {
            public void run() {
                found[0] = httpExists(url);
            }
        });
        check.start();
        try {
            check.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return found[0];
    }

    private static boolean httpExists(String url) {
        try {
            int code = responseCode(url, "HEAD");
            if (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                code = responseCode(url, "GET");
            }
            return code >= 200 && code < 400;
        } catch (Exception e) {
            return false;
        }
    }

    private static int responseCode(String url, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
