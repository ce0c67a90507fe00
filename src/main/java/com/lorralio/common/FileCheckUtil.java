package com.lorralio.common;

import java.net.HttpURLConnection;
import java.net.URL;

public class FileCheckUtil {

    private static final int TIMEOUT = 10000;

    /** Whether the video at url can be had: the server answers a HEAD with a status from 200 to 399. */
    public static boolean exists(final String url) {
        // The screens check from the UI thread, where Android refuses network access, so the
        // request runs on a thread of its own and the caller waits for its answer.
        final boolean[] found = new boolean[1];
        Thread check = new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    found[0] = code >= 200 && code < 400;
                } catch (Exception e) {
                }
            }
        });
        check.start();
        try {
            check.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return found[0];
    }
}
