package com.privofen.ncg2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privofen.ncg.licenseserver.LicenseServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class NcgAgentTest extends SdkTestBase {

    @Test
    public void initStartsTheAgentWithAStoredDeviceIdAndReleaseEndsIt() {
        assertTrue(agent.isInitialized());
        String deviceId = agent.getSecureDeviceID();
        assertNotNull(deviceId);
        assertTrue(new DeviceManager(context()).isDeviceIdStored());
        agent.release();
        assertFalse(agent.isInitialized());
        agent.init(context(), Ncg2Agent.OfflineSupportPolicy.OfflineSupport);
        assertEquals(deviceId, agent.getSecureDeviceID());
    }

    @Test
    public void contentIsRecognisedByItsHeaderFromAFileOverHttpAndThroughAPlaylistKey() throws Exception {
        File file = contentFile("lesson.ncg", CID, SID);
        assertTrue(agent.isNcgContent(file.getPath()));
        Ncg2Agent.HeaderInformation header = agent.getHeaderInfo(file.getPath());
        assertEquals(CID, header.contentID);
        assertEquals("DEM<", header.siteID);
        assertEquals(licenseServer.getBaseUrl() + "/license", header.acquisitionURL);
        assertEquals("device", header.binding);
        assertTrue(agent.checkMethodTypeA(file.getPath()));

        String url = licenseServer.getBaseUrl() + "/lesson.ncg";
        assertTrue(agent.isNcgContent(url));
        assertEquals(CID, agent.getHeaderInfo(url).contentID);

        java.nio.file.Files.write(new File(folder, "index.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"lesson.ncg\"\n#EXTINF:10,\nseg1.ts\n".getBytes());
        assertTrue(agent.isNcgContent(licenseServer.getBaseUrl() + "/index.m3u8"));

        File plain = new File(folder, "plain.mp4");
        java.nio.file.Files.write(plain.toPath(), CONTENT);
        assertFalse(agent.isNcgContent(plain.getPath()));
    }

    @Test
    public void theLicenseServerRefusesAcquisitionAndAddedLicensesAreCheckedAndRemoved() throws Exception {
        File file = contentFile("lesson.ncg", CID, SID);
        assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValid(file.getPath()));
        try {
            agent.acquireLicenseByPath(file.getPath(), "learner", "");
            fail("the license server stand-in issues no license");
        } catch (Exception e) {
            assertEquals(Ncg2ServerResponseErrorException.class, e.getClass());
            assertEquals(LicenseServerStub.REFUSAL_CODE, ((Ncg2ServerResponseErrorException) e).getServerErrorCode());
        }
        assertTrue(licenseServer.getRequests().get(0).contains("<cid>" + CID + "</cid>"));

        agent.addLicense(CID, SID);
        assertTrue(agent.isLicenseValid(file.getPath()));
        assertEquals(Ncg2Agent.LicenseValidation.ValidLicense, agent.getLicenseInfo(file.getPath()).licenseValidation);
        agent.removeLicenseByPath(file.getPath());
        assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValidByCID(CID, SID));
        agent.removeLicenseByCID(CID, SID); // none left: no error
    }

    @Test
    public void licenseChecksFollowThePeriodAndThePlayCount() {
        agent.addLicense("C-PAST", SID, "", "<play_end>2020-01-01T00:00:00Z</play_end>", 0, 0, 0, false);
        agent.addLicense("C-FUTURE", SID, "", "<play_start>2999-01-01T00:00:00Z</play_start>", 0, 0, 0, false);
        agent.addLicense("C-USED", SID, "", "", 3, 0, 0, false);
        agent.addLicense("C-TEMP", SID, "", "<temporary>1</temporary>", 3, 0, 2, false);
        assertEquals(Ncg2Agent.LicenseValidation.ExpiredLicense, agent.checkLicenseValidByCID("C-PAST", SID));
        assertEquals(Ncg2Agent.LicenseValidation.BeforeStartDate, agent.checkLicenseValidByCID("C-FUTURE", SID));
        assertEquals(Ncg2Agent.LicenseValidation.ExceededPlayCount, agent.checkLicenseValidByCID("C-USED", SID));
        Ncg2Agent.LicenseInformation info = agent.getLicenseInfoByCID("C-TEMP", SID);
        assertEquals(3, info.playTotalCount);
        assertEquals(2, info.playRemainCount);
        agent.removeAllTemporaryLicense();
        assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValidByCID("C-TEMP", SID));
        assertEquals(Ncg2Agent.LicenseValidation.ExceededPlayCount, agent.checkLicenseValidByCID("C-USED", SID));
    }

    @Test
    public void anNcgFileIsReadAndSeekedBehindItsLicenseAndCountsPlays() throws Exception {
        File file = contentFile("lesson.ncg", CID, SID);
        Ncg2Agent.NcgFile ncgFile = agent.createNcgFile();
        try {
            ncgFile.open(file.getPath());
            fail("no license yet");
        } catch (Exception e) {
            assertEquals(Ncg2InvalidLicenseException.class, e.getClass());
        }
        agent.addLicense(CID, SID, "", "", 2, 0, 2, false);
        ncgFile = agent.createNcgFile();
        ncgFile.open(file.getPath());
        byte[] buffer = new byte[4];
        assertEquals(4, ncgFile.read(buffer, 4));
        assertArrayEquals("0123".getBytes(), buffer);
        ncgFile.seek(10, Ncg2Agent.NcgFile.SeekMethod.Begin);
        assertEquals(10, ncgFile.getCurrentFilePointer());
        InputStream in = ncgFile.getInputStream();
        byte[] three = new byte[3];
        assertEquals(3, in.read(three));
        assertEquals("abc", new String(three));
        ncgFile.close();

        agent.decreasePlayCount(file.getPath());
        assertEquals(1, agent.getLicenseInfoByCID(CID, SID).playRemainCount);
    }

    @Test
    public void cencSamplesAreDecryptedWithTheLicenseKeyOnlyAfterSetLicense() throws Exception {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) { key[i] = (byte) i; iv[i] = (byte) (100 + i); }
        StringBuilder hexKey = new StringBuilder();
        for (byte b : key) hexKey.append(String.format("%02x", b));
        agent.addLicense(CID, SID, hexKey.toString(), "", 0, 0, 0, false);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal("secret!!".getBytes());
        byte[] sample = new byte[12];
        System.arraycopy("HEAD".getBytes(), 0, sample, 0, 4);
        System.arraycopy(encrypted, 0, sample, 4, 8);

        Ncg2Agent.NcgCenc cenc = agent.getNcgCenc();
        cenc.prepareCencDecrypt();
        try {
            cenc.decryptCencSample(iv, 1, new int[] {4}, new int[] {8}, sample);
            fail("no license set");
        } catch (Ncg2CencException e) {
            assertTrue(e.getMessage().contains("setLicense"));
        }
        cenc.setLicense(CID, SID);
        assertEquals("HEADsecret!!", new String(cenc.decryptCencSample(iv, 1, new int[] {4}, new int[] {8}, sample)));
        cenc.clearCencDecrypt();
    }

    @Test
    public void theLocalWebServerServesLicensedContentAndAnExternalDisplayBlocksIt() throws Exception {
        File file = contentFile("lesson.ncg", CID, SID);
        Ncg2LocalWebServer server = agent.getLocalWebServer();
        try {
            server.addLocalFilePathForPlayback(file.getPath(), 0);
            fail("no license yet");
        } catch (Ncg2InvalidLicenseException e) {
            assertTrue(e.getMessage().contains("NotExistLicense"));
        }
        // option 0: external display output not allowed for this content
        agent.addLicense(CID, SID, "", "<option>0,0,0,0,0,1,0,1</option>", 0, 0, 0, false);
        final List<Integer> notifications = new ArrayList<>();
        server.setWebServerListener(new Ncg2LocalWebServer.WebServerListener() {
            public PlayerState onCheckPlayerStatus(String path) { return PlayerState.ReadyToPlay; }
            public void onError(int errorCode, String errorMessage) { }
            public void onNotification(int code, String message) { notifications.add(code); }
        });
        agent.enableScreenRecorderDetecting(false); // a new display would otherwise count as a recorder (1005)
        String url = server.addLocalFilePathForPlayback(file.getPath(), 0);
        assertTrue(url.startsWith("http://127.0.0.1:"));
        assertTrue(server.isHdmiDetecting());
        assertEquals("0123456789abcdefghijklmnopqrstuvwxyz", get(url, null, null)[1]);
        assertEquals(206, get(url, "Range", "bytes=10-12")[0]);
        assertEquals("abc", get(url, "Range", "bytes=10-12")[1]);

        server.setCookieChecking(true);
        server.setCustomCookie("session=1");
        assertEquals(403, get(url, null, null)[0]);
        assertEquals(200, get(url, "Cookie", "session=1")[0]);
        server.setCookieChecking(false);

        org.robolectric.shadows.ShadowDisplayManager.addDisplay("w480dp-h320dp");
        idle();
        assertEquals(java.util.Collections.singletonList(1003), notifications);
        assertEquals(404, get(url, null, null)[0]);
    }

    @Test
    public void customRequestsGoThroughTheAppsHttpCallbackAndRefusalsCarryTheServerCode() throws Exception {
        final List<String> sent = new ArrayList<>();
        agent.setHttpRequestCallback(new Ncg2Agent.HttpRequestCallback() {
            public String sendRequest(String url, String postData) throws Ncg2Agent.NcgHttpRequestException {
                sent.add(url + " " + postData);
                return "<response result=\"0\" message=\"\"><answer>" + postData.length() + "</answer></response>";
            }
            public byte[] sendRequestResponseBytes(String url, String postData) { return new byte[0]; }
            public byte[] sendRequest(String url, String postData, int startOffset, int size) { return new byte[0]; }
        });
        String answer = agent.sendCustomChannelRequest(licenseServer.getBaseUrl() + "/channel", "hello");
        assertTrue(answer.contains("<answer>5</answer>"));
        assertEquals(licenseServer.getBaseUrl() + "/channel hello", sent.get(sent.size() - 1));
        assertTrue(licenseServer.getRequests().isEmpty());

        agent.setHttpRequestCallback(null);
        try {
            agent.sendCustomChannelRequest(licenseServer.getBaseUrl() + "/channel", "hello");
            fail("the license server stand-in refuses");
        } catch (Exception e) {
            assertEquals(LicenseServerStub.REFUSAL_CODE, ((Ncg2ServerResponseErrorException) e).getServerErrorCode());
        }
    }
}
