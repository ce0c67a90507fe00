/*
 * Finds screen-recorder apps by package name in two ways. detect() asks the package manager about
 * each name on a fixed list, and a broadcast receiver reacts when a listed package is installed
 * while detecting is enabled. A receiver hit dispatches notification 1005 and clears the local web
 * server's playback URLs. A detect() hit records the app's label and package and reports an
 * Ncg2DetectedScreenRecorder to the agent's listener. init() must run first, because it fills the
 * list and supplies the Context.
 */
package com.privofen.ncg2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;

public class ScreenRecorderDetectorByBlackList implements
		ScreenRecorderDetectInterface {
	private static String TAG = "ScreenRecorderDetectorIcsOrLower";
	private Context mContext;
	/**
	 * Filled by init(); detect() needs it set first.
	 */
	private HashSet<String> mBlackList = null;
	private String mAppPackageName = "";
	private String mAppName = "";

	private BroadcastReceiver mPackageManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ScreenRecorderDetector.IsScreenRecorderOn() == false) {
				return;
			}

			String action = intent.getAction();
			// Package broadcasts carry a package: URI, so the scheme-specific part is the package
			// name.
			String packageName = intent.getData().getSchemeSpecificPart();
			String appName = "";

			try {
				// If the package is missing, appName stays empty; it is only used in the
				// notification text.
				appName = getApplicationName(mContext, packageName,
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
			}

			Log.d(TAG, "onReceive() : " + packageName);

			// A blacklisted screen recorder was just installed: notify and drop the playback URLs
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				if (mBlackList.contains(packageName)) {
					
					// The cast expects an Ncg2LocalWebServerImpl, which provides
					// dispatchNotification and clearPlaybackUrls.
					Ncg2LocalWebServerImpl webServer = (Ncg2LocalWebServerImpl)NcgAgentImpl.getInstance().getLocalWebServer();
					webServer.dispatchNotification(1005, "Screen Recorder app is instaled : "+packageName+" "+appName);
					webServer.clearPlaybackUrls();
				}
			}
		}
	};
	
	private String getApplicationName(Context context, String packageName, int flags) throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = pm.getApplicationInfo(packageName, flags);
        // Returns the label, or an empty string if no ApplicationInfo comes back; an uninstalled
        // package throws NameNotFoundException instead.
        final String applicationName = ((appInfo != null) ? pm.getApplicationLabel(appInfo) : "").toString();
        return applicationName;
    }

	private void registerActionReceiver() {
		if (mContext != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			// The receiver acts only on ACTION_PACKAGE_ADDED; other registered actions are logged
			// and then ignored.
			intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
			// Package broadcasts carry package: URIs, so without this data scheme the filter would
			// match none of them.
			intentFilter.addDataScheme("package");
			mContext.registerReceiver(mPackageManagerReceiver, intentFilter);
		}
	}

	private void unregisterActionReceiver() {
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(mPackageManagerReceiver);
			} catch (Exception e) {
				// A receiver-not-registered error, as from release() without a registration or a
				// second release(), is silenced; any other failure is printed.
				if (e.getMessage().toLowerCase()
						.contains("receiver not registered") == false) {
					e.printStackTrace();
					Log.d(TAG, e.getMessage());
				}
			}
		}
	}

	@Override
	public boolean detect() {
		return isBlackListAppInstalled();
	}

	@Override
	public String getDetectedAppName() {
		return mAppName;
	}

	@Override
	public String getDetectedAppPackageName() {
		return getDetectedScreenRecorderPackageName();
	}

	public String getDetectedScreenRecorderPackageName() {
		return mAppPackageName;
	}

	// 화면녹화 탐지가 가능한 APK 이름 등록
	@Override
	public void init(Context context) {
		Log.d(TAG, "ScreenRecorderDetectorByBlackList Enabled!");
		mContext = context;

		mBlackList = new HashSet<String>();
		String blackListStr[] = { "com.nll.screenrecorder",
									"com.iwobanas.screenrecorder.noroot.free",
									"com.iwobanas.screenrecorder.free2",
									"com.iwobanas.screenrecorder.pro",
									"com.rivulus.screenrecording",
									"com.spectrl.rec",
									"us.capturevideo.screenrecorder",
									"org.mistygames.screenrecord",
									"uk.org.invisibility.recordablefree",
									"com.hecorat.screenrecorder.free",
									"com.iscreenrecorder",
									"com.rsupport.mvagent",
									"com.oxa7.shou",
									"com.alicunadev.screen.recorder.hdplus.free",
									"com.record.screen",
									"com.fikonsoft.screen.recorder.capture.free",
									"com.kunyasoft.screen.recorder.hd.pro",
									"com.ms.screencastfree",
									"com.ms.screencast",
									"com.screenrecnoroot",
									"com.zeronoiseapps.secretvideorecorder",
									"com.sylkat.Ascrecorder",
									"com.suzyapp.screen.rec.hd.pro",
									"com.zeronoiseapps.onetouchvideorecorder",
									"com.appdoodle.tools.capturescreenplus",
									"com.brianco.screenrecord",
									"com.secret.video",
									"uk.org.invisibility.recordable",
									"com.icos.ilos.uploader",
									"com.slimdroid.screenrecoder",
									"com.bugunsoft.disrecpreview",
									"com.nll.screenrecorder.license",
									"com.ggames.hiddenrecorder",
									"com.rsupport.mobizen.sec",
									"com.rsupport.mobizen.bignote",
									"com.rsupport.mobizen.lg",																		
									"screen.umttt.com.screenshot",
									"com.duapps.recorder" };
		for (String str : blackListStr) {
			mBlackList.add(str);
		}
		
		registerActionReceiver();
	}

	public boolean isBlackListAppInstalled() {
		// HashSet order is unspecified, so when several listed apps are installed, the one
		// reported can vary.
		for (Iterator<String> iterator = mBlackList.iterator(); iterator
				.hasNext();) {
			String packageName = (String) iterator.next();
			try {
				String appName = getApplicationName(mContext, packageName,
						PackageManager.GET_META_DATA);
				// mAppName takes every resolved label before the length test, so an installed app
				// with an empty label still overwrites it.
				mAppName = appName;

				if (appName != null && appName.length() > 0) {
					mAppPackageName = packageName;
					String errMsg = String
							.format("Detected a screen recorder app, AppName : [%s] AppPackageName : [%s]",
									mAppName, packageName);
					
					NcgAgentImpl agent = NcgAgentImpl.getInstance();
					// Reporting is skipped when no listener is set; true is returned either way.
					if (agent.exceptionalEventListener != null)
						agent.exceptionalEventListener.logException(new Ncg2DetectedScreenRecorder(errMsg));

					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return false;
	}

	@Override
	public void release() {
		unregisterActionReceiver();
	}
}
