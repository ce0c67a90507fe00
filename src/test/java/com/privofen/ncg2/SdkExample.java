package com.privofen.ncg2;

import static org.junit.Assume.assumeTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's SDK example: init, content check, license check, acquisition from the license
 * server stand-in (refused), a license added by hand, an NcgFile read and the local web server,
 * printing what each step gives. Runs only with -Dcid=...; -Dsid and -Dplays are optional.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample extends SdkTestBase {

    static void print(String step, Object result) {
        System.out.println(step + " : " + result);
    }

    @Test
    public void run() throws Exception {
        String cid = System.getProperty("cid");
        assumeTrue("run with -Dcid=<content id>", cid != null);
        String sid = System.getProperty("sid", SID);
        int plays = Integer.parseInt(System.getProperty("plays", "0"));

        print("init", "initialized=" + agent.isInitialized() + ", device id=" + agent.getSecureDeviceID());
        File file = contentFile("example.ncg", cid, sid);
        print("isNcgContent(" + file.getName() + ")", agent.isNcgContent(file.getPath()));
        Ncg2Agent.HeaderInformation header = agent.getHeaderInfo(file.getPath());
        print("header", "cid=" + header.contentID + ", sid=" + header.siteID + ", url=" + header.acquisitionURL);
        print("checkLicenseValid", agent.checkLicenseValid(file.getPath()));
        try {
            agent.acquireLicenseByPath(file.getPath(), "learner", "");
            print("acquireLicenseByPath", "issued");
        } catch (Exception e) {
            print("acquireLicenseByPath", e.getClass().getSimpleName() + " " + e.getMessage().split("\n")[0]);
        }
        agent.addLicense(cid, sid, "", "", plays, 0, plays, false);
        print("addLicense(plays=" + plays + ") then checkLicenseValid", agent.checkLicenseValid(file.getPath()));

        try {
            Ncg2Agent.NcgFile ncgFile = agent.createNcgFile();
            ncgFile.open(file.getPath());
            byte[] buffer = new byte[10];
            long read = ncgFile.read(buffer, buffer.length);
            print("NcgFile.read(10)", new String(buffer, 0, (int) read));
            ncgFile.close();
            Ncg2LocalWebServer server = agent.getLocalWebServer();
            server.setWebServerListener(new Ncg2LocalWebServer.WebServerListener() {
                public PlayerState onCheckPlayerStatus(String path) { return PlayerState.ReadyToPlay; }
                public void onError(int errorCode, String errorMessage) { print("web server error", errorCode); }
                public void onNotification(int code, String message) { print("web server notification", code); }
            });
            String url = server.addLocalFilePathForPlayback(file.getPath(), 0);
            Object[] answer = get(url, null, null);
            print("local web server", url + " -> HTTP " + answer[0] + " " + answer[1]);
        } catch (Exception e) {
            print("playback", e.getClass().getSimpleName() + " " + e.getMessage());
        }
        agent.release();
        print("release", "initialized=" + agent.isInitialized());
    }
}
