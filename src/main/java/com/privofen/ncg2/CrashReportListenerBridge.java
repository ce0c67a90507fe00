/*
 * Adapts native crash-report callbacks to an NcgExceptionalEventListener. Plain log messages pass
 * through unchanged, while handling messages are first wrapped in an Exception.
 */
package com.privofen.ncg2;

import com.privofen.ncg.jni.CrashReportJniCallback;

/**
 * JNI로 부터 NCG로 사용자에게 예외 메시지를 전달받기 위한 콜백 핸들러<br>
 */
class CrashReportListenerBridge extends CrashReportJniCallback {
    Ncg2Agent.NcgExceptionalEventListener listener;

    CrashReportListenerBridge(Ncg2Agent.NcgExceptionalEventListener listener) {
        this.listener = listener;
    }

    Ncg2Agent.NcgExceptionalEventListener getListener() {
        return listener;
    }

    @Override
    public void onLog(String message) {
        listener.log(message);
    }

    @Override
    public void onLogHandling(String message) {
        // The stack trace of this Exception is captured here in Java, not in native code.
        Exception exception = new Exception(message);

        listener.logException(exception);
    }
}
