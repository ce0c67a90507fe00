/*
 * Treats extra displays as a sign of screen recording. If more than one display remains after
 * leaving out digital-pen off-screen and HDMI displays, a recording is assumed. init() stores the
 * Context and registers a display listener. While detecting is enabled, adding or removing a
 * display re-runs the check, and a hit dispatches notification 1005 and clears the local web
 * server's playback URLs. All state is static, so every instance shares one DisplayManager,
 * listener and last display name, and the latest init() sets the Context.
 */
package com.privofen.ncg2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

@SuppressLint("NewApi")
public class ScreenRecorderDetectorByDisplayManager implements
        ScreenRecorderDetectInterface {
    private static String TAG = "ScreenRecorderDetectorJellybeanOrHigher";

    private static Context mContext;
    private static DisplayManager mDisplayManager;
    /**
     * Holds the name of the display last seen by onDisplayAdded or onDisplayChanged, or "Unknown"
     * if that display could not be fetched. It is used in the report log and the detected-app
     * strings.
     */
    private static String mDisplayName = "Unknown";

    static DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.d(TAG, "onDisplayAdded() : displayId : " + displayId);
            if (ScreenRecorderDetector.IsScreenRecorderOn() == false) {
                return;
            }

            Log.d(TAG, "onDisplayAdded() ++ : displayId : " + displayId);

            // The check runs before mDisplayName is updated below, so its report log still shows
            // the previous display's name.
            if (checkScreenRecorderRunning() == true) {

                Ncg2LocalWebServerImpl webServer = (Ncg2LocalWebServerImpl) NcgAgentImpl
                        .getInstance().getLocalWebServer();
    			webServer.dispatchNotification(1005, "Screen Recorder app is running : "+displayId);
                webServer.clearPlaybackUrls();
            }

            // Fetching by id can return null if the display is already gone, hence the fallback
            // name.
            Display display = mDisplayManager.getDisplay(displayId);
            if (display != null) {
                mDisplayName = display.getName();
                Log.d(TAG, display.toString());
            } else {
                Log.d(TAG, "Display object is null.");
                mDisplayName = "Unknown";
            }
            Log.d(TAG, "onDisplayAdded() --");
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Display changes only refresh the recorded name; they never trigger the check and
            // ignore the enable flag.
            Log.d(TAG, "onDisplayChanged() ++ : displayId : " + displayId);

            Display display = mDisplayManager.getDisplay(displayId);
            if (display != null) {
                mDisplayName = display.getName();
                Log.d(TAG, "[onDisplayChanged] mDisplayName : " + mDisplayName);
                Log.d(TAG, "[onDisplayChanged] display.toString() : "
                        + mDisplayName);
                Log.d(TAG, display.toString());
            } else {
                Log.d(TAG, "Display object is null.");
                mDisplayName = "Unknown";
            }
            Log.d(TAG, "onDisplayChanged() --");
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Log.d(TAG, "onDisplayRemoved() : displayId : " + displayId);
            if (ScreenRecorderDetector.IsScreenRecorderOn() == false) {
                return;
            }

            Log.d(TAG, "onDisplayRemoved() ++ : displayId : " + displayId);

            // The check runs on the displays that remain after the removal, so removing one of two
            // extra displays can still report a hit.
            if (checkScreenRecorderRunning() == true) {

                Ncg2LocalWebServerImpl webServer = (Ncg2LocalWebServerImpl) NcgAgentImpl
                        .getInstance().getLocalWebServer();
    			webServer.dispatchNotification(1005, "Screen Recorder app is running : "+displayId);
                webServer.clearPlaybackUrls();
            }

            Log.d(TAG, "onDisplayRemoved() --");
        }
    };

    @SuppressLint({ "NewApi", "DefaultLocale" })
    public static boolean checkScreenRecorderRunning() {
        // Before init() there is no DisplayManager, so the check reports nothing.
        if (mDisplayManager == null) {
            return false;
        }

        boolean result = false;
        Display[] dmg = mDisplayManager.getDisplays();
        int excluded = 0;
        // One display is normal; any extra display counts as recording unless it is one of those
        // excluded below.
        if (dmg.length > 1) {

            String log = String.format("DisplayName : [%s]\n", mDisplayName);
            for (int i = 0; i < dmg.length; i++) {
                log += String.format("\tIndex : [%d] : Name [%s]\n", i,
                        dmg[i].getName());
            	String displayName = dmg[i].getName();

            	// A digital pen's off-screen display is not treated as a screen recorder.
            	if(displayName.contains("Digital Pen off-screen display")) {
            		excluded++;
            	}
            	
            	// An HDMI display is not treated as a screen recorder.
            	if(displayName.toUpperCase().contains("HDMI")) {
            		excluded++;
            	}
            }

            // Example: built-in, "HDMI Screen" and a third display give 3 - 1 = 2 > 1, a hit;
            // built-in plus an HDMI display give 2 - 1 = 1, no hit.
            if (dmg.length - excluded <= 1) {
                return false;
            }

            log += "\n";
            result = true;
            // The log listing every display name reaches the listener as an Exception message, and
            // only when a hit is reported.
            Ncg2Agent.NcgExceptionalEventListener eventListener = NcgAgentImpl.getInstance().exceptionalEventListener;
            if (eventListener != null)
                eventListener.logException(new Exception(log));

            return result;
        }

        return result;
    }

    private static void logDisplayInfo(Display display) {
        Log.d(TAG,
                String.format("ID: %d, Name: %s", display.getDisplayId(),
                        display.getName()));

        // Each test masks the flag bits and logs one line for each flag that is set.
        int flags = display.getFlags();
        if ((flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) == Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) {
            Log.d(TAG, "    Flag: FLAG_SUPPORTS_PROTECTED_BUFFERS");
        }
        if ((flags & Display.FLAG_SECURE) == Display.FLAG_SECURE) {
            Log.d(TAG, "    Flag: FLAG_SECURE");
        }
        if ((flags & Display.FLAG_PRIVATE) == Display.FLAG_PRIVATE) {
            Log.d(TAG, "    Flag: FLAG_PRIVATE");
        }
        if ((flags & Display.FLAG_PRESENTATION) == Display.FLAG_PRESENTATION) {
            Log.d(TAG, "    Flag: FLAG_PRESENTATION");
        }
        if ((flags & Display.FLAG_ROUND) == Display.FLAG_ROUND) {
            Log.d(TAG, "    Flag: FLAG_ROUND");
        }
    }

    @SuppressLint("NewApi")
    private static void registerActionReceiver() {
        mDisplayManager = (DisplayManager) mContext
                .getSystemService(Context.DISPLAY_SERVICE);
        // A null Handler delivers callbacks on the Looper of the thread that calls init().
        mDisplayManager.registerDisplayListener(mDisplayListener, null);
    }

    @SuppressLint("NewApi")
    private static void unregisterActionReceiver() {
        if (mDisplayManager != null) {
            // Skipped when init() never ran, so release() without init() does nothing.
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
    }

    @Override
    public boolean detect() {
        return checkScreenRecorderRunning();
    }

    @Override
    public String getDetectedAppName() {
        // Both getters return this same text, built from mDisplayName.
        return "DisplayCount is abnormal(" + mDisplayName + ")";
    }

    @Override
    public String getDetectedAppPackageName() {
        return "DisplayCount is abnormal(" + mDisplayName + ")";
    }

    @Override
    public void init(Context context) {
        Log.d(TAG, "ScreenRecorderDetectorByDisplayManager Enabled!");
        mContext = context;
        registerActionReceiver();
    }

    @Override
    public void release() {
        unregisterActionReceiver();
    }
}
