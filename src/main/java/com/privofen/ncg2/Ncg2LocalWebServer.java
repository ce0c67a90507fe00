package com.privofen.ncg2;

/**
 * The SDK's local web server: content added here gets a URL on this machine that a player can
 * open.
 */
public interface Ncg2LocalWebServer {
	/**
	 * Events of the local web server.
	 */
	interface WebServerListener {
		enum PlayerState {
			Fail,
			ReadyToPlay
		}

		/**
		 * Asked before content is served; Fail refuses it.
		 */
		PlayerState onCheckPlayerStatus(String path);

		void onError(int errorCode, String errorMessage);

		/**
		 * 1003 (external display) and 1005 block playback.
		 */
		void onNotification(int notificationCode, String notifyMessage);
	}

	String addLocalFilePathForPlayback(String filePath, long offset) throws Ncg2Exception;

	String addLocalFilePathForPlayback(String filePath, String option, long offset) throws Ncg2Exception;

	String addLocalFilePathForPlaybackByCID(String filePath, String contentID, String siteID, long offset) throws Ncg2Exception;

	String addLocalFilePathForPlaybackByCID(String filePath, String contentID, String siteID, String option, long offset) throws Ncg2Exception;

	String addHttpLiveStreamUrlForPlayback(String url) throws Ncg2Exception;

	String addHttpLiveStreamUrlForPlaybackWithoutChecking(String url) throws Ncg2Exception;

	String addHttpLiveStreamUrlForPlayback(String url, String contentID, String siteID) throws Ncg2Exception;

	String addHttpLiveStreamUrlForPlayback(String url, String contentID, String siteID, boolean checkLicense) throws Ncg2Exception;

	String addProgressiveDownloadUrlForPlayback(String url) throws Ncg2Exception;

	String addProgressiveDownloadUrlForPlaybackByCID(String url, String contentID, String siteID) throws Ncg2Exception;

	void clearPlaybackUrls();

	boolean isHdmiDetecting();

	void setCookieChecking(boolean cookieChecking);

	void setCustomCookie(String cookie);

	void setEnableMultipleConnectDetection(boolean deny);

	void setEnableUserAgentChecking(boolean userAgentChecking);

	void setWebServerListener(WebServerListener listener);
}
