/*
 * Bridges the native core's HTTP request callbacks to the app's Ncg2Agent.HttpRequestCallback:
 * each of the three overrides passes its arguments unchanged to the matching method and returns
 * its result or lets its exception propagate.
 */
package com.privofen.ncg2;

import com.privofen.ncg.jni.HttpRequestJniCallback;

/**
 * Hands the native core's HTTP requests to the app's HttpRequestCallback.
 */
class HttpCallbackAdapter extends HttpRequestJniCallback {
    /**
     * A null callback makes every request throw NullPointerException.
     */
    Ncg2Agent.HttpRequestCallback callback;

    HttpCallbackAdapter(Ncg2Agent.HttpRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public String sendRequest(String url, String postData) throws Exception {
        return callback.sendRequest(url, postData);
    }

    @Override
    public byte[] sendRequestResponseBytes(String url, String postData) throws Exception {
        return callback.sendRequestResponseBytes(url, postData);
    }

    @Override
    public byte[] sendRequest(String url, String postData, int startOffset, int size) throws Exception {
        return callback.sendRequest(url, postData, startOffset, size);
    }
}
