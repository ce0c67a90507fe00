/*
 * Bridges the app to a native local HTTP server that turns local files, HLS playlists and
 * progressive-download URLs into playback URLs. Each add method resets the block flag, decides
 * whether the source is NCG content, sets HDMI and screen-recorder detection accordingly, checks
 * the license where required, and then asks NcgCoreWrapper for the URL. Native events arrive
 * through nativeListener, which forwards them to the app's WebServerListener and, for certain
 * codes, clears all playback URLs and drops later notifications until the next add call.
 * startHttpServer and stopHttpServer start and stop the native server.
 */
package com.privofen.ncg2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.privofen.ncg.jni.NcgCoreWrapper;
import com.privofen.ncg.jni.OnNcgLocalWebServerListener;

import java.io.IOException;

public class Ncg2LocalWebServerImpl implements Ncg2LocalWebServer{
	/**
	 * Created in the constructor, so it is bound to the constructing thread's Looper; error
	 * dialogs are posted through it to run on that thread.
	 */
	private Handler handler;
	private NcgCoreWrapper ncgCore;
	private static String logTag = "Ncg2LocalWebServer";
	private NcgAgentImpl agent = NcgAgentImpl.getInstance();
	private Context context =  null;
	
	/**
	 * listener to receive events from NCG Agent
	 */
	private Ncg2LocalWebServer.WebServerListener listener;
	/**
	 * While true, onNotification drops every notification. Every add method except
	 * addHttpLiveStreamUrlForPlaybackWithoutChecking resets it to false.
	 */
	private boolean playbackBlocked;
	
	/**
	 * Listen events from Native NCG Agent
	 */
	@SuppressLint("DefaultLocale")
	private OnNcgLocalWebServerListener nativeListener = new OnNcgLocalWebServerListener(){
		@Override
		public boolean onCheckPlayerStatus(String path) {
			// Any player state other than Fail counts as success. With no app listener registered,
			// the check fails.
			if(listener != null)
				return listener.onCheckPlayerStatus(path) != Ncg2LocalWebServer.WebServerListener.PlayerState.Fail;
			else
				return false;
		}

		@Override
		public void onError(final int error, String message) {
			// For error 10012 the dialog is posted to the handler's thread. The URLs are cleared
			// and the flag is set only after the dialog is shown there, which happens after
			// onError has returned.
			if(error == 10012){
				handler.post(new Runnable(){
					@Override
					public void run() {
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setCancelable(true);
						alert.setTitle("NCG DRM SDK");
						alert.setMessage("Cannot play content longer than limited minutes with tiral SDK.");
						alert.setNegativeButton("OK", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
							
						});
						
						alert.show();
						
						clearPlaybackUrls();
						playbackBlocked = true;
					}
				});
			}
			// The app listener hears every error, including 10012. The exception is built only for
			// logging and is never thrown, and it is logged only when both this listener and the
			// agent's exceptionalEventListener exist.
			if(listener != null){
				listener.onError(error, message);
				
				String errorMessage = String.format("[Webserver onError] ErrorCode : [%d]\nErrorMsg : [%s]\n", error, message);
				Exception e = new Exception(errorMessage);
				if(agent.exceptionalEventListener != null){
					agent.exceptionalEventListener.logException(e);
				}				
			}
		}

		@Override
		public void onNotification(int notification, String message) {
			if(playbackBlocked)
				return;
			
			if(listener != null)
				listener.onNotification(notification, message);
			
			// The app listener has already been told of 1003 or 1005. Blocking afterwards drops
			// every later notification until a new source is added.
			if(notification == 1003
				|| notification == 1005){
				playbackBlocked = true;
				
				clearPlaybackUrls();

			}
		}
	};
	
	/**
	 * Registers nativeListener both on this core instance and through the static setter. Because
	 * the Handler is created here, the constructor must run on a thread that has a Looper.
	 */
	public Ncg2LocalWebServerImpl(NcgCoreWrapper ncgCore, Context context){
		this.ncgCore = ncgCore;
		this.context = context;
		handler = new Handler();

		ncgCore.HTTP_SetOnNcgLocalWebServerListener(nativeListener);
		OnNcgLocalWebServerListener.setOnNcgLocalWebServerListener(nativeListener);
	}

	@Override
	public String addLocalFilePathForPlayback(String filePath, long offset) throws Ncg2Exception {
		// Uses the full form with null IDs and an empty option, so checkLicense looks the license
		// up by file path.
		return this.addLocalFilePathForPlaybackByCID(filePath, null, null, "", offset);
	}

	@Override
	public String addLocalFilePathForPlayback(String filePath, String option, long offset) throws Ncg2Exception {
		return this.addLocalFilePathForPlaybackByCID(filePath, null, null, option, offset);
	}

	@Override
	public String addLocalFilePathForPlaybackByCID(String filePath, String contentID, String siteID, long offset) throws Ncg2Exception {
		return this.addLocalFilePathForPlaybackByCID(filePath, contentID, siteID, "", offset);
	}

	@Override
	public String addLocalFilePathForPlaybackByCID(String filePath, String contentID, String siteID, String option, long offset) throws Ncg2Exception {
		this.playbackBlocked = false;
		
		// For NCG files the header is read to set HDMI detection, and the license check throws on
		// any non-valid result before a URL is requested. For other files both detectors are
		// turned off.
		if(this.agent.isNcgContent(filePath)){
			validateContent(filePath);
			checkLicense(filePath, contentID, siteID);
			
			ScreenRecorderDetector.enableScreenRecorderDetecting(NcgAgentImpl.getInstance().screenRecorderDetecting);
		}
		else{
			HdmiDetector.getInstance().setDetecting(false);
			ScreenRecorderDetector.enableScreenRecorderDetecting(false);
		}

		String url = ncgCore.HTTP_AddLocalContentPathForPlayback(filePath, contentID, siteID, option, offset);
		
		// A null or empty URL from the core means failure, and the core's last error message
		// becomes the exception text.
		if(url == null || url.length() == 0){
			throw new Ncg2Exception(ncgCore.getLastErrorMsg());
		}
		
		return url;
	}
	
	@Override
	public String addHttpLiveStreamUrlForPlayback(String url) throws Ncg2Exception {
		return this.addHttpLiveStreamUrlForPlayback(url, "", "", false);
	}

	@Override
	public String addHttpLiveStreamUrlForPlaybackWithoutChecking(String url)
			throws Ncg2Exception {
		//does not check license 
		String playbackUrl = ncgCore.HTTP_AddHttpLiveStreamUrlForPlayback(url, false);
		// An error message containing "1001" becomes an Ncg2HttpException for the original URL
		// with code -1; any other message becomes a plain Ncg2Exception. This variant neither
		// resets the block flag nor touches the detectors.
		if(playbackUrl == null || playbackUrl.length() == 0){
			String errorMsg = ncgCore.getLastErrorMsg();
			
			if(errorMsg.indexOf("1001") != -1){
				throw new Ncg2HttpException(url, errorMsg, -1);
			}
			else{
				throw new Ncg2Exception(errorMsg);
			}
		}
		
		return playbackUrl;
	}

	@Override
	public String addHttpLiveStreamUrlForPlayback(String url, String contentID, String siteID) throws Ncg2Exception {
		return this.addHttpLiveStreamUrlForPlayback(url, contentID, siteID, false);
	}

	@Override
	public String addHttpLiveStreamUrlForPlayback(String url, String contentID, String siteID, boolean checkLicense) throws Ncg2Exception {
		this.playbackBlocked = false;
		
		// without a content ID, the playlist's key file tells whether the stream is NCG content
		if(contentID == null || contentID.length() == 0){
			// doExtract reads the playlist at the URL, and an IOException is wrapped in
			// Ncg2Exception. When a content ID is given this whole block is skipped, so the
			// detectors keep the state left by the previous source.
			M3U8KeyFileExtractor extractor = new M3U8KeyFileExtractor();
			try {
				extractor.doExtract(url);
			} catch (IOException e) {
				e.printStackTrace();
				throw new Ncg2Exception(e);
			}
			
			
			if(extractor.isNcgContent()){
				updateHdmiDetection(extractor.getCID(), extractor.getSiteID());
				ScreenRecorderDetector.enableScreenRecorderDetecting(NcgAgentImpl.getInstance().screenRecorderDetecting);
			}
			else{
				HdmiDetector.getInstance().setDetecting(false);
				ScreenRecorderDetector.enableScreenRecorderDetecting(false);
			}
		}
				

		// The license is checked here only when checkLicense is true; the overloads without that
		// flag pass false.
		url = ncgCore.HTTP_AddHttpLiveStreamUrlForPlayback(url, checkLicense);
		
		if(url == null || url.length() == 0){
			throw new Ncg2Exception(ncgCore.getLastErrorMsg());
		}
		
		return url;
	}

	@Override
	public String addProgressiveDownloadUrlForPlayback(String url) throws Ncg2Exception {
		return this.addProgressiveDownloadUrlForPlaybackByCID(url, null, null);
	}
	
	@Override
	public String addProgressiveDownloadUrlForPlaybackByCID(String url, String contentID, String siteID) throws Ncg2Exception {
		this.playbackBlocked = false;
		
		// Follows the same sequence as for local files. The ID-less overload passes null IDs, so
		// checkLicense falls back to the URL.
		if(this.agent.isNcgContent(url)){
			validateContent(url);
			checkLicense(url, contentID, siteID);
			
			ScreenRecorderDetector.enableScreenRecorderDetecting(NcgAgentImpl.getInstance().screenRecorderDetecting);
		}
		else{
			HdmiDetector.getInstance().setDetecting(false);
			ScreenRecorderDetector.enableScreenRecorderDetecting(false);
		}

		String playbackUrl = ncgCore.HTTP_AddProgressiveDownloadUrlForPlayback(url, contentID, siteID);
		
		if(playbackUrl == null || playbackUrl.length() == 0){
			String errorMsg = ncgCore.getLastErrorMsg();
			
			// Uses the same "1001" split as addHttpLiveStreamUrlForPlaybackWithoutChecking.
			if(errorMsg.indexOf("1001") != -1){
				throw new Ncg2HttpException(url, errorMsg, -1);
			}
			else{
				throw new Ncg2Exception(errorMsg);
			}
		}
		
		return playbackUrl;
	}

	@Override
	public void clearPlaybackUrls() {
		ncgCore.HTTP_ClearPlaybackUrls();
	}

	@Override
	public boolean isHdmiDetecting() {
		return HdmiDetector.getInstance().isDetecting();
	}
	
	@Override
	public void setCookieChecking(boolean cookieChecking) {
		ncgCore.HTTP_SetCookieChecking(cookieChecking);
	}

	@Override
	public void setCustomCookie(String cookie) {
		ncgCore.setCustomCookie(cookie);
	}
	
	@Override
	public void setEnableMultipleConnectDetection(boolean deny) {
		ncgCore.HTTP_SetMultipleConnectionDeny(deny);
	}

	@Override
	public void setEnableUserAgentChecking(boolean userAgentChecking) {
		ncgCore.HTTP_SetUserAgentChecking(userAgentChecking);
	}

	@Override
	public void setWebServerListener(Ncg2LocalWebServer.WebServerListener listener) {
		this.listener = listener;
		// Hands nativeListener, not the app listener, to HdmiDetector.
		HdmiDetector.getInstance().setListener(nativeListener);
	}

	public void startHttpServer(){
		// start from a time-based port and try the following ones on failure
		int port = (int)(9058 + (System.currentTimeMillis() % 1000));

		int ret = 0;
		
		final int TRY_LIMIT = 10; //try limit to make connection
		
		// The start port is 9058 plus the current millisecond remainder, so it lies between 9058
		// and 10057, and ten tries reach at most 10066. For example, a clock ending in 347 gives
		// 9405, then 9406 and so on up to 9414, until HTTP_Start returns 0.
		for(int triesLeft = TRY_LIMIT; triesLeft > 0; triesLeft--){
			String path = context.getFilesDir().getAbsolutePath();
			
			ret = ncgCore.HTTP_Start(String.format("%d", port),path);
			
			if(ret == 0){
				Log.d(logTag, "HTTP started on [" + port + "]" + ", port:" + ncgCore.HTTP_GetPort());
				break;
			}
			
			++port;
		}
		
		// ret holds the code from the last port tried, and the exception reports it in hex.
		if(ret != 0){
			Log.e(logTag, "NCG_HTTP_Start() ErrorCode : " + Integer.toHexString(ret));
			throw new RuntimeException("Failed to start HTTP Web Server.\nErrorCode:" + Integer.toHexString(ret));
		}		
	}
	
	public void stopHttpServer(){
		this.ncgCore.HTTP_Stop();
	}
	
	/**
	 * Looks the license up by content and site ID only when both are non-null, otherwise by URL.
	 * Any result other than ValidLicense throws: the named results map to their own exception
	 * types, and all others to Ncg2InvalidLicenseException with the header's content ID and the
	 * result name. The header is read before the switch, even for results that don't use it.
	 */
	private void checkLicense(String url, String contentID, String siteID) throws Ncg2Exception{
		Ncg2Agent.LicenseValidation ret;
				
		if(contentID != null && siteID != null){
			ret = agent.checkLicenseValidByCID(contentID, siteID);
		}
		else{
			ret = agent.checkLicenseValid(url);
		}

		if(ret != Ncg2Agent.LicenseValidation.ValidLicense){
			Ncg2Agent.HeaderInformation header = agent.getHeaderInfo(url);

			switch(ret){
			case DeviceTimeModified:
				throw new Ncg2DeviceTimeModifiedException();
			case ExternalDeviceDisallowed:
				throw new Ncg2DetectedExternalDisplayException();
			case RootedDeviceDisallowed:
				throw new Ncg2DetectedRootingDeviceException();
			case OfflineStatusTooLong:
				throw new Ncg2DeviceTimeIsNotSyncedByOnline();
			case OfflineNotSupported:
				throw new Ncg2OfflineNotSupportedException();
			case NotAuthorizedAppID:
				throw new Ncg2NotAuthorizedAppID();
			case ScreenRecorderDetected:
				throw new Ncg2DetectedScreenRecorder();
			default:
				throw new Ncg2InvalidLicenseException("Invalid License : " + ret.name(),
				
												-1, 
												header.contentID, 
												url, 
												ret.name());
			}
		}
	}
	
	/**
	 * Reads the header only to pass its content and site ID to HDMI detection.
	 */
	private void validateContent(String url){
		Ncg2Agent.HeaderInformation header = agent.getHeaderInfo(url);
		
		updateHdmiDetection(header.contentID, header.siteID);
	}
	
	private void updateHdmiDetection(String contentID, String siteID){
		// Detecting is set to exactly what isExternalDisplayAllowed returns for this content.
		if(agent.isExternalDisplayAllowed(contentID, siteID)){
			HdmiDetector.getInstance().setDetecting(true);
		}
		else{
			HdmiDetector.getInstance().setDetecting(false);
		}
	}
	
	/**
	 * Routes through nativeListener, so injected notifications follow the same rules: they are
	 * dropped while blocked, and 1003 or 1005 clears the URLs.
	 */
	public void dispatchNotification(int notification, String message){
		if(nativeListener != null){
			nativeListener.onNotification(notification, message);
		}
	}
}
