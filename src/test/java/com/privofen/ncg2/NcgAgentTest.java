/*
 * Robolectric tests that drive an initialized Ncg2Agent against a local license server stub that
 * refuses the app ID, and check what each SDK entry point does in that state. Content files,
 * playlists and the served folder come from helpers shared with the inherited setup. Each test
 * reads the stub's recorded requests by index, so the order of calls within a test matters. The
 * local web server tests register a listener that reports the player as ready and collects
 * notification codes in a shared list, which the display tests compare against one expected code.
 */
package com.privofen.ncg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.privofen.ncg.jni.Ncg2CoreErrorCode;
import com.privofen.ncg.licenseserver.LicenseServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NcgAgentTest extends SdkTestBase {

    @Test
    public void initAsksTheLicenseServerWhichRefusesTheAppIdAndReleaseEndsTheAgent() throws Exception {
        assertTrue(agent.isInitialized());
        // Index 0 holds init's secure-time POST only because nothing else has reached the stub
        // before this assertion.
        assertTrue(licenseServer.getRequests().get(0).startsWith("POST /ri/licenseManager.do <request><type>securetime</type>"));
        // With the app ID refused, a by-CID check answers NotAuthorizedAppID rather than
        // NotExistLicense.
        assertEquals(Ncg2Agent.LicenseValidation.NotAuthorizedAppID, agent.checkLicenseValidByCID(CID, SID));
        String deviceId = agent.getSecureDeviceID();
        agent.release();
        assertFalse(agent.isInitialized());
        // Re-initializing after release must give back the same secure device ID, so the ID
        // outlives a release.
        initAgent();
        assertEquals(deviceId, agent.getSecureDeviceID());
    }

    @Test
    public void contentIsRecognisedByItsHeaderFromAFileOverHttpAndThroughAPlaylistKey() throws Exception {
        File file = contentFile("lesson.ncg", CID, SID);
        // The same path passes isNcgContent and yields the header fields that contentFile wrote.
        assertTrue(agent.isNcgContent(file.getPath()));
        Ncg2Agent.HeaderInformation header = agent.getHeaderInfo(file.getPath());
        assertEquals(CID, header.contentID);
        assertEquals("DEM<", header.siteID);
        assertEquals(licenseServer.getBaseUrl() + "/license", header.acquisitionURL);
        assertEquals("device", header.binding);
        assertTrue(agent.checkMethodTypeA(file.getPath()));

        // The same content fetched over HTTP from the stub's folder is recognized from the header
        // in the response.
        String url = licenseServer.getBaseUrl() + "/lesson.ncg";
        assertTrue(agent.isNcgContent(url));
        assertEquals(CID, agent.getHeaderInfo(url).contentID);

        // A playlist is recognized through the file named as its EXT-X-KEY URI.
        assertTrue(agent.isNcgContent(playlist("lesson.ncg")));

        // A file holding only the CONTENT bytes, with no header, is not NCG content.
        File plain = new File(folder, "plain.mp4");
        Files.write(plain.toPath(), CONTENT);
        assertFalse(agent.isNcgContent(plain.getPath()));
    }

    @Test
    public void aMasterPlaylistWithCrLfLinesLeadsToTheKeyBesideItsVariant() throws Exception {
        String base = licenseServer.getBaseUrl();
        // LinkedHashMap keeps insertion order, which is the fetch order checked at the end:
        // master, then variant, then key.
        final Map<String, String> files = new LinkedHashMap<>();
        files.put(base + "/master.m3u8", "#EXTM3U\r\n#EXT-X-STREAM-INF:BANDWIDTH=800000\r\nlow/variant.m3u8\r\n");
        // The key URI is relative, so it resolves against the variant's folder low/ and not the
        // master's.
        files.put(base + "/low/variant.m3u8", "#EXTM3U\r\n#EXT-X-KEY:METHOD=AES-128,URI=\"lesson.ncg\"\r\n#EXTINF:10,\r\nseg1.ts\r\n");
        // The NCG file's bytes are read as US-ASCII text so the map can hold them as a String
        // beside the playlists.
        files.put(base + "/low/lesson.ncg", new String(Files.readAllBytes(contentFile("lesson.ncg", CID, SID).toPath()), StandardCharsets.US_ASCII));
        final List<String> asked = new ArrayList<>();
        // Only the ranged sendRequest serves files; the other two overloads return empty, so the
        // final assertion holds only if all three fetches go through the ranged one.
        agent.setHttpRequestCallback(new Ncg2Agent.HttpRequestCallback() {
            public String sendRequest(String url, String postData) { return ""; }
            public byte[] sendRequestResponseBytes(String url, String postData) { return new byte[0]; }
            public byte[] sendRequest(String url, String postData, int startOffset, int size) {
                asked.add(url);
                // An unknown URL gets an empty array, not an exception.
                return files.containsKey(url) ? files.get(url).getBytes() : new byte[0];
            }
        });
        assertTrue(agent.isNcgContent(base + "/master.m3u8"));
        // Exact list equality: any extra, repeated or reordered fetch fails the test.
        assertEquals(new ArrayList<>(files.keySet()), asked);
    }

    @Test
    public void noLicenseIsIssuedOrAddedAndChecksAnswerNotAuthorizedOnceTheAppIdIsRefused() throws Exception {
        agent.release();
        licenseServer.stop(); // init's request finds no server: the app ID is not refused
        initAgent();
        // A fresh stub on the same PORT and folder starts an empty request log, so indexes 0 and 1
        // below count only requests made from here on.
        licenseServer = new LicenseServerStub(PORT, folder);
        File file = contentFile("lesson.ncg", CID, SID);
        // Neither adding by hand, with or without the extra arguments, nor processing a download
        // stores a license here, as the NotExistLicense checks show.
        agent.addLicense(CID, SID);
        agent.addLicense(CID, SID, "", "", 0, 0, 0, false);
        File download = contentFile("download.ncg", "SEED-24", SID); // the cid of seed SEED and 0x24 content bytes
        agent.processAfterDownload(download.getPath(), "seed");
        assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValid(file.getPath()));
        assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValidByCID("SEED-24", ""));
        // The stub answers acquisition with its refusal code, surfaced through getServerErrorCode.
        assertEquals(LicenseServerStub.REFUSAL_CODE, assertThrows(Ncg2ServerResponseErrorException.class,
                () -> agent.acquireLicenseByPath(file.getPath(), "learner", "")).getServerErrorCode());
        assertTrue(licenseServer.getRequests().get(0).contains("<cid>" + CID + "</cid>"));
        agent.removeLicenseByPath(file.getPath()); // none to remove: no error
        agent.removeLicenseAllCID();

        // updateSecureTime now reaches the stub, which refuses the app ID; from then on the checks
        // below answer NotAuthorizedAppID instead of NotExistLicense.
        assertThrows(Ncg2NotAuthorizedAppID.class, () -> agent.updateSecureTime());
        assertTrue(licenseServer.getRequests().get(1).contains("<type>securetime</type>"));
        assertEquals(Ncg2Agent.LicenseValidation.NotAuthorizedAppID, agent.checkLicenseValid(file.getPath()));
        // getLicenseInfo reports the same validation state as checkLicenseValid.
        assertEquals(Ncg2Agent.LicenseValidation.NotAuthorizedAppID, agent.getLicenseInfo(file.getPath()).licenseValidation);
    }

    @Test
    public void anNcgFileAndCencAreRefusedWithoutALicense() throws Exception {
        File file = contentFile("lesson.ncg", CID, SID);
        // Opening an NcgFile fails with APP_NOT_AUTHORIZED because the app ID was refused at init.
        assertEquals(Ncg2CoreErrorCode.APP_NOT_AUTHORIZED, assertThrows(Ncg2InvalidLicenseException.class,
                () -> agent.createNcgFile().open(file.getPath())).getErrorCode());
        Ncg2Agent.NcgCenc cenc = agent.getNcgCenc();
        // prepareCencDecrypt comes before setLicense and clearCencDecrypt after, framing the CENC
        // calls.
        cenc.prepareCencDecrypt();
        assertEquals(Ncg2CoreErrorCode.APP_NOT_AUTHORIZED, assertThrows(Ncg2InvalidLicenseException.class,
                () -> cenc.setLicense(CID, SID)).getErrorCode());
        // With setLicense having failed, decrypting a sample fails too.
        assertThrows(Ncg2CencException.class, () -> cenc.decryptCencSample(new byte[16], 1, new int[] {0}, new int[] {4}, new byte[4]));
        cenc.clearCencDecrypt();
    }

    @Test
    public void theLocalWebServerServesNoProtectedByteAndServesPlainContent() throws Exception {
        File file = contentFile("lesson.ncg", CID, SID);
        Ncg2LocalWebServer server = listenedServer();
        // the license server refused the app ID at init
        assertThrows(Ncg2NotAuthorizedAppID.class, () -> server.addLocalFilePathForPlayback(file.getPath(), 0));
        assertThrows(Ncg2NotAuthorizedAppID.class,
                () -> server.addProgressiveDownloadUrlForPlayback(licenseServer.getBaseUrl() + "/lesson.ncg"));
        String playlist = playlist("lesson.ncg");
        // The checked HLS add is refused as a plain Ncg2Exception whose message carries the
        // refusal.
        assertTrue(assertThrows(Ncg2Exception.class, () -> server.addHttpLiveStreamUrlForPlayback(playlist, CID, SID, true))
                .getMessage().contains("not authorized"));
        // Added without checking, the playlist itself is served with 200, but the key file and
        // segment under the same base get 403.
        String url = server.addHttpLiveStreamUrlForPlaybackWithoutChecking(playlist);
        assertEquals(200, get(url, null, null)[0]);
        // base keeps the trailing slash, so names relative to the playlist append directly.
        String base = url.substring(0, url.lastIndexOf('/') + 1);
        assertEquals(403, get(base + "lesson.ncg", null, null)[0]);
        assertEquals(403, get(base + "seg1.ts", null, null)[0]);

        File plain = new File(folder, "plain.mp4");
        Files.write(plain.toPath(), CONTENT);
        // A plain file is served byte for byte with no license needed.
        String plainUrl = server.addLocalFilePathForPlayback(plain.getPath(), 0);
        assertEquals("0123456789abcdefghijklmnopqrstuvwxyz", get(plainUrl, null, null)[1]);
        // With cookie checking on, a request without the custom cookie gets 403 and one sending
        // Cookie: session=1 gets 200.
        server.setCookieChecking(true);
        server.setCustomCookie("session=1");
        assertEquals(403, get(plainUrl, null, null)[0]);
        assertEquals(200, get(plainUrl, "Cookie", "session=1")[0]);
    }

    @Test
    public void aUrlAddedWhileAnExternalDisplayIsConnectedIsClearedByNotification1003() throws Exception {
        Ncg2LocalWebServer server = listenedServer();
        // The display is added and the looper idled before detection starts, so it is already
        // connected when the URL is added.
        ShadowDisplayManager.addDisplay("w480dp-h320dp");
        idle();
        // what the add of content whose license disallows external displays does first
        HdmiDetector.getInstance().setDetecting(true);
        String url = server.addHttpLiveStreamUrlForPlayback(playlist("plain.key"), CID, SID);
        idle();
        // Exactly one notification, 1003, is expected, and afterwards the URL answers 404.
        assertEquals(Collections.singletonList(1003), notifications);
        assertEquals(404, get(url, null, null)[0]);
    }

    @Test
    public void aRecorderDisplayBesideAnHdmiDisplayIsDetectedAndClearsTheUrl() throws Exception {
        Ncg2LocalWebServer server = listenedServer();
        String url = server.addHttpLiveStreamUrlForPlayback(playlist("plain.key"), CID, SID);
        // what the add of NCG content does while the agent detects screen recorders
        ScreenRecorderDetector.enableScreenRecorderDetecting(true);
        // The finally turns detection off again so later tests start with it off even if an
        // assertion inside fails.
        try {
            ShadowDisplayManager.addDisplay("w480dp-h320dp", "HDMI Screen");
            idle();
            // A display named HDMI Screen gives no notification while recorder detection is on;
            // only the display named ScreenRecorder then gives 1005.
            assertTrue(notifications.isEmpty());
            ShadowDisplayManager.addDisplay("w480dp-h320dp", "ScreenRecorder");
            idle();
        } finally {
            ScreenRecorderDetector.enableScreenRecorderDetecting(false);
        }
        assertEquals(Collections.singletonList(1005), notifications);
        assertEquals(404, get(url, null, null)[0]);
    }

    @Test
    public void requestsGoThroughTheAppsCallbackAndTheStandInRefusesSerialAuthentication() throws Exception {
        final List<String> sent = new ArrayList<>();
        // While a callback is set, requests go to it and not to the stub, as the request count of
        // 1 below shows.
        agent.setHttpRequestCallback(new Ncg2Agent.HttpRequestCallback() {
            public String sendRequest(String url, String postData) throws Ncg2Agent.NcgHttpRequestException {
                sent.add(url + " " + postData);
                // The answer echoes the post data length, so "hello" gives 5.
                return "<response result=\"0\" message=\"\"><answer>" + postData.length() + "</answer></response>";
            }
            public byte[] sendRequestResponseBytes(String url, String postData) { return new byte[0]; }
            public byte[] sendRequest(String url, String postData, int startOffset, int size) { return new byte[0]; }
        });
        String answer = agent.sendCustomChannelRequest(licenseServer.getBaseUrl() + "/channel", "hello");
        assertTrue(answer.contains("<answer>5</answer>"));
        assertEquals(licenseServer.getBaseUrl() + "/channel hello", sent.get(sent.size() - 1));
        // The callback answers the download with empty bytes, which fail with DECRYPTION_ERROR.
        assertEquals(Ncg2CoreErrorCode.DECRYPTION_ERROR, assertThrows(Ncg2Exception.class,
                () -> agent.downloadAndDecryptByNcgSdkPrivateKey(licenseServer.getBaseUrl() + "/sealed")).getErrorCode());
        assertEquals(1, licenseServer.getRequests().size()); // init's only

        // Clearing the callback sends requests to the stub again, so the channel request meets the
        // refusal code and becomes the stub's second request.
        agent.setHttpRequestCallback(null);
        assertEquals(LicenseServerStub.REFUSAL_CODE, assertThrows(Ncg2ServerResponseErrorException.class,
                () -> agent.sendCustomChannelRequest(licenseServer.getBaseUrl() + "/channel", "hello")).getServerErrorCode());
        File file = contentFile("lesson.ncg", CID, SID);
        // an answer that is no sealed one: the SDK's own failure, not a network error
        assertEquals(Ncg2Exception.class, assertThrows(Ncg2Exception.class,
                () -> agent.serialAuthentication(context(), null, file, "SERIAL-1")).getClass());
        // The serial request is the stub's third, index 2, after init's and the custom channel's.
        assertTrue(licenseServer.getRequests().get(2).startsWith("POST /side/serialauth.do data="));
    }

    /**
     * Notification codes in arrival order, filled by listenedServer's listener and read after
     * idle().
     */
    final List<Integer> notifications = new ArrayList<>();

    /** The local web server with a listener: a ready player, notifications kept. */
    Ncg2LocalWebServer listenedServer() {
        Ncg2LocalWebServer server = agent.getLocalWebServer();
        server.setWebServerListener(new Ncg2LocalWebServer.WebServerListener() {
            public PlayerState onCheckPlayerStatus(String path) { return PlayerState.ReadyToPlay; }
            public void onError(int errorCode, String errorMessage) { }
            public void onNotification(int code, String message) { notifications.add(code); }
        });
        return server;
    }

    /** A playlist on the license server stand-in whose key file is the named one. */
    String playlist(String key) throws Exception {
        // Overwrites index.m3u8 in the served folder, so each call replaces the previous playlist;
        // seg1.ts is written beside it with the plain CONTENT bytes.
        Files.write(new File(folder, "index.m3u8").toPath(),
                ("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + key + "\"\n#EXTINF:10,\nseg1.ts\n").getBytes());
        Files.write(new File(folder, "seg1.ts").toPath(), CONTENT);
        // The URL is under the stub's base, so relative key and segment names resolve into folder.
        return licenseServer.getBaseUrl() + "/index.m3u8";
    }
}
