package com.privofen.ncg2;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.privofen.ncg.licenseserver.LicenseServerStub;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK as an app runs it: Ncg2SdkFactory's agent initialised on the app's context, content
 * files in the stand-in core's format, the license server stand-in on a free port, which the
 * SDK's settings ncg2.licenseServerUrl and ncg2.serialAuthUrl name.
 */
public abstract class SdkTestBase {
    static final String CID = "DEMO-CID-0001";
    static final String SID = "DEM";
    static final byte[] CONTENT = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII);
    /** One port for the stand-in, as the SDK reads its settings once. */
    static final int PORT = pointSettingsAtStandIn();

    Ncg2Agent agent = Ncg2SdkFactory.getNcgAgentInstance();
    LicenseServerStub licenseServer;
    File folder;

    @Before
    public void startAgent() throws Exception {
        folder = context().getFilesDir();
        licenseServer = new LicenseServerStub(PORT, folder);
        initAgent();
    }

    /** init; its request to the license server, in the background on a device, is run in line. */
    void initAgent() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        agent.init(context(), Ncg2Agent.OfflineSupportPolicy.OfflineSupport);
        idle();
    }

    private static int pointSettingsAtStandIn() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            String base = "http://127.0.0.1:" + socket.getLocalPort();
            System.setProperty("ncg2.licenseServerUrl", base + "/ri/licenseManager.do");
            System.setProperty("ncg2.serialAuthUrl", base + "/side/serialauth.do");
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void releaseAgent() {
        agent.setHttpRequestCallback(null);
        agent.release();
        licenseServer.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A content file of the stand-in core: header tags, then the content. */
    File contentFile(String name, String cid, String sid) throws IOException {
        String header = "NCGFILE_HEADER<header><cid>" + cid + "</cid><sid>" + sid + "</sid><url>"
                + licenseServer.getBaseUrl() + "/license</url><source>lorralio</source><packdate>2026-12-01</packdate>"
                + "<encryption binding=\"device\"/></header>";
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(CONTENT);
        out.close();
        return file;
    }

    /** GETs url with optional extra header; the status then the body. */
    static Object[] get(String url, String headerName, String headerValue) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headerName != null) {
            connection.setRequestProperty(headerName, headerValue);
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) body.write(buffer, 0, read);
        }
        connection.disconnect();
        return new Object[] {code, body.toString("US-ASCII")};
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
