/*
 * Walks through an app's use of the SDK in order (init, header reading, license checks and adds,
 * playback through the local web server, secure time, serial authentication, cleanup and release),
 * printing each result against the license server stub. The run is skipped unless the cid system
 * property is set, and sid falls back to SID. Steps that may throw go through step, which prints
 * the exception in place of a result so the later steps still run.
 */
package com.privofen.ncg2;

import static org.junit.Assume.assumeTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's SDK example: the SDK as an app runs it, its license server settings pointed at the
 * license server stand-in, printing what each step gives. Every step that needs a license is
 * refused. Runs only with -Dcid=...; -Dsid is optional.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample extends SdkTestBase {

    static void print(String step, Object result) {
        System.out.println(step + " : " + result);
    }

    /**
     * A step may throw any exception; step catches it and prints it.
     */
    interface Step {
        Object run() throws Exception;
    }

    /** Prints what the step gives, or the exception it ends in. */
    static void step(String name, Step step) {
        try {
            print(name, step.run());
        } catch (Exception e) {
            // The cast relies on each step failing only with an Ncg2Exception.
            int code = ((Ncg2Exception) e).getErrorCode();
            // A code of -1 is left out, and only the first line of the message is kept, giving for
            // example "Name (code 5) first line".
            print(name, e.getClass().getSimpleName() + (code != -1 ? " (code " + code + ") " : " ") + e.getMessage().split("\n")[0]);
        }
    }

    @Test
    public void run() throws Exception {
        String cid = System.getProperty("cid");
        // assumeTrue marks the test as skipped, not failed, when no cid is given.
        assumeTrue("run with -Dcid=<content id>", cid != null);
        String sid = System.getProperty("sid", SID);

        print("init", "initialized=" + agent.isInitialized() + ", device id=" + agent.getSecureDeviceID());
        // Index 0 is init's request, the only one made before this point.
        print("init's secure-time request, as the stand-in got it", licenseServer.getRequests().get(0));
        File file = contentFile("example.ncg", cid, sid);
        print("isNcgContent(" + file.getName() + ")", agent.isNcgContent(file.getPath()));
        Ncg2Agent.HeaderInformation header = agent.getHeaderInfo(file.getPath());
        print("header", "cid=" + header.contentID + ", sid=" + header.siteID + ", url=" + header.acquisitionURL);
        print("checkLicenseValid", agent.checkLicenseValid(file.getPath()));
        step("acquireLicenseByPath", () -> { agent.acquireLicenseByPath(file.getPath(), "learner", ""); return "issued"; });
        agent.addLicense(cid, sid);
        print("addLicense(cid, sid) by hand, then checkLicenseValidByCID", agent.checkLicenseValidByCID(cid, sid));
        step("NcgFile.open", () -> { agent.createNcgFile().open(file.getPath()); return "opened"; });
        Ncg2LocalWebServer server = agent.getLocalWebServer();
        server.setWebServerListener(new Ncg2LocalWebServer.WebServerListener() {
            public PlayerState onCheckPlayerStatus(String path) { return PlayerState.ReadyToPlay; }
            public void onError(int errorCode, String errorMessage) { print("web server error", errorCode); }
            public void onNotification(int code, String message) { print("web server notification", code); }
        });
        step("addLocalFilePathForPlayback", () -> server.addLocalFilePathForPlayback(file.getPath(), 0));
        // The playlist names the file as its key URI, so the key request through the local server
        // resolves beside the playlist.
        step("playlist with the file as its key, added without checking, then its key through the local web server", () -> {
            java.nio.file.Files.write(new File(folder, "example.m3u8").toPath(),
                    ("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + file.getName() + "\"\n").getBytes());
            String url = server.addHttpLiveStreamUrlForPlaybackWithoutChecking(licenseServer.getBaseUrl() + "/example.m3u8");
            // Only the status code is printed, and the base is url up to and including its last
            // slash.
            return "HTTP " + get(url.substring(0, url.lastIndexOf('/') + 1) + file.getName(), null, null)[0];
        });
        step("updateSecureTime", () -> { agent.updateSecureTime(); return "updated"; });
        step("serialAuthentication (the refusal is no sealed answer)", () -> agent.serialAuthentication(context(), null, file, "SERIAL-0001"));
        // Requests longer than 110 characters are cut to their first 110 followed by "...".
        for (String request : licenseServer.getRequests()) {
            print("the license server stand-in got", request.length() > 110 ? request.substring(0, 110) + "..." : request);
        }
        // Cleanup runs even though no license was stored; removals with nothing to remove do not
        // throw, as the agent tests show.
        agent.removeLicenseByCID(cid, sid);
        agent.removeLicenseByPath(file.getPath());
        agent.removeAllTemporaryLicense();
        agent.removeLicenseAllCID();
        agent.removeRODBFile(context());
        print("removeLicenseByCID, removeLicenseByPath, removeAllTemporaryLicense, removeLicenseAllCID, removeRODBFile", "done");
        // release leaves isInitialized false, which is printed last.
        agent.release();
        print("release", "initialized=" + agent.isInitialized());
    }
}
