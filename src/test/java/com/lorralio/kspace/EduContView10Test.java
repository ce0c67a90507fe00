/*
 * Robolectric tests of the EduContView10 page player. Each test sets static options on
 * LorralioActivity or LorralioApplication, starts the screen with a course list's extras and lets
 * queued work run with idle. It then checks the video source, the stored progress rows, the
 * toasts, the dialogs and the next page started. EduContView13Test reuses SUBJ, page and file.
 */
package com.lorralio.kspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.lorralio.common.LorralioMediaPlayer.LorralioMediaView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EduContView10Test extends PlayerTestBase {

    /**
     * Subject code of the sample course, and also the first folder of every path that file builds.
     */
    static final String SUBJ = "edu12000001";

    /** The course list's call for a page of the sample course's manifest. */
    static Intent page(Class<?> screen, int objectNo, int pageNo, String json) {
        // Carries the manifest JSON, subject code, object number and page number; no page total is
        // passed.
        return new Intent(app(), screen).putExtra("jsonItem", json).putExtra("subjCode", SUBJ)
                .putExtra("objectNo", objectNo).putExtra("pageNo", pageNo);
    }

    /**
     * Pads both numbers to two digits: object 1, page 2 gives edu12000001/01/01_02.mp4.
     */
    static String file(int objectNo, int pageNo) {
        return String.format("%s/%02d/%02d_%02d.mp4", SUBJ, objectNo, objectNo, pageNo);
    }

    EduContView10 open(int objectNo, int pageNo) {
        EduContView10 screen = start(EduContView10.class, page(EduContView10.class, objectNo, pageNo,
                "{\"mainFile\":\"" + file(objectNo, pageNo) + "\"}"));
        idle(1000); // playback starts a second after the loading dialog
        return screen;
    }

    static String shown(EduContView10 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Page 2 of object 1 shows 2 of 3 pages, although the intent holds no total, and streams from
     * the test LMS's contents folder; once prepared, the video plays.
     */
    @Test
    public void streamsTheCoursePageFromTheContentServerWithItsPageCount() {
        EduContView10 screen = open(1, 2);
        assertEquals("3", shown(screen, R.id.tvPageTotal_new));
        assertEquals("2", shown(screen, R.id.tvPageNow_new));
        assertEquals(lms.getBaseUrl() + "/contents/" + file(1, 2), shadowOf(screen.mediaView).getVideoURIString());
        prepared(screen.mediaView, 120000);
        assertTrue(screen.mediaView.isPlaying());
    }

    /**
     * An rtsp server ending in mp4: becomes an HLS URL on the same host and port: http, smil: in
     * place of mp4:, the .mp4 swapped for .smil, and /playlist.m3u8 appended.
     */
    @Test
    public void sourceIsTheDirectUrlAnHttpFileOrAnRtspServerRewrittenToHls() {
        LorralioActivity.contentServerUrl = "rtsp://127.0.0.1:1935/vod/mp4:";
        assertEquals("http://127.0.0.1:1935/vod/smil:edu12000001/01/01_01.smil/playlist.m3u8",
                start(EduContView10.class, page(EduContView10.class, 1, 1, "{\"mainFile\":\"" + file(1, 1) + "\"}")).mszMainFile);
        // A mainFile that is already an http URL is kept as given, even with the rtsp server set.
        String own = "http://127.0.0.1:8080/own/a.mp4";
        assertEquals(own, start(EduContView10.class, page(EduContView10.class, 1, 1, "{\"mainFile\":\"" + own + "\"}")).mszMainFile);
        // useDirectFile wins over both, replacing the manifest's URL with directFileUrl.
        LorralioActivity.useDirectFile = true;
        LorralioActivity.directFileUrl = "http://127.0.0.1:8080/direct.mp4";
        assertEquals(LorralioActivity.directFileUrl, start(EduContView10.class, page(EduContView10.class, 1, 1, "{\"mainFile\":\"" + own + "\"}")).mszMainFile);
    }

    @Test
    public void downloadPlaysTheDownloadedFileElseTheUrlAndOnlyMp4() throws Exception {
        LorralioActivity.playType = "download";
        LorralioActivity.downloadPrefix = "P";
        LorralioActivity.downloadSeq = "7";
        File dir = new File(app().downloadPath);
        dir.mkdirs();
        File local = new File(dir, "P_7_01_01.mp4");
        local.createNewFile();
        assertEquals(local.getPath(), shadowOf(open(1, 1).mediaView).getVideoURIString());
        assertEquals(lms.getBaseUrl() + "/contents/" + file(1, 2), shadowOf(open(1, 2).mediaView).getVideoURIString());

        // A local .wmv file exists but is refused: the unsupported-extension toast shows and the
        // screen finishes.
        new File(dir, "P_7_01_03.wmv").createNewFile();
        EduContView10 screen = start(EduContView10.class, page(EduContView10.class, 1, 3, "{\"mainFile\":\"edu12000001/01/01_03.wmv\"}"));
        idle(1000);
        assertEquals("지원하지 않는 확장자입니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /**
     * Page 9 is not on the test server, so no video source is set and the file-not-found alert
     * finishes the screen when confirmed.
     */
    @Test
    public void streamingAFileTheServerDoesNotHoldShowsTheNotFoundAlertAndCloses() {
        EduContView10 screen = start(EduContView10.class, page(EduContView10.class, 1, 1, "{\"mainFile\":\"edu12000001/01/01_09.mp4\"}"));
        idle(1000);
        assertNull(shadowOf(screen.mediaView).getVideoURIString());
        assertTrue(dialogMessage().startsWith("파일을 찾을 수 없습니다."));
        confirmDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resumesFromTheSavedPositionRestartsAWatchedPageAndSavesOnlyForward() {
        // Rows are keyed by subject code, a colon and the full content URL, and hold duration,
        // position and a watched flag.
        String key = SUBJ + ":" + lms.getBaseUrl() + "/contents/" + file(1, 1);
        saveRow(key, "120000", "30000", "0");
        EduContView10 screen = open(1, 1);
        LorralioMediaView video = screen.mediaView;
        prepared(video, 120000);
        assertEquals(30000, video.getCurrentPosition());
        seek(video, 50000);
        controller(screen).pause();
        assertArrayEquals(new String[] { "120000", "50000", "0" }, row(key));
        // Going back to 20000 ms and saving keeps 50000: the smaller position is not stored.
        seek(video, 20000);
        screen.saveProgress();
        assertArrayEquals(new String[] { "120000", "50000", "0" }, row(key));

        // A position equal to the duration with flag 1 marks a watched page, which restarts from
        // 0.
        saveRow(SUBJ + ":" + lms.getBaseUrl() + "/contents/" + file(1, 2), "120000", "120000", "1");
        video = open(1, 2).mediaView;
        prepared(video, 120000);
        assertReached(0, "" + video.getCurrentPosition());
    }

    @Test
    public void serverDiedSavesTheLastPositionAndIoErrorReloads() {
        EduContView10 screen = open(1, 1);
        LorralioMediaView video = screen.mediaView;
        prepared(video, 120000);
        seek(video, 45000);
        idle(200); // the position tick
        video.pause();
        seek(video, 0);
        assertTrue(error(video, -1004));
        prepared(video, 120000);
        assertReached(45000, "" + video.getCurrentPosition());
        assertTrue(video.isPlaying());

        // A server-died error (100) saves the 45000 ms position and shows the unstable-server
        // alert, which finishes the screen when confirmed.
        assertTrue(error(video, 100));
        assertSavedAfterError(SUBJ + ":" + lms.getBaseUrl() + "/contents/" + file(1, 1), 45000);
        assertTrue(dialogMessage().startsWith("일시적으로 서버가 불안정하여"));
        confirmDialog();
        assertTrue(screen.isFinishing());
    }

    /**
     * Right on object 1's last page, 3, opens object 2 page 1 with its manifest and finishes; left
     * from there returns to object 1 page 3.
     */
    @Test
    public void nextAndPreviousOpenTheNeighbourPageAndStopAtTheFirst() throws Exception {
        EduContView10 screen = open(1, 3);
        screen.onRightClick(null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(EduContView10.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("objectNo", 0));
        assertEquals(1, next.getIntExtra("pageNo", 0));
        assertEquals(SUBJ, next.getStringExtra("subjCode"));
        assertEquals(file(2, 1), new JSONObject(next.getStringExtra("jsonItem")).getString("mainFile"));
        assertTrue(screen.isFinishing());

        LorralioActivity.movieLoading = false;
        screen = open(2, 1);
        screen.onLeftClick(null);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("objectNo", 0));
        assertEquals(3, next.getIntExtra("pageNo", 0));

        LorralioActivity.movieLoading = false;
        screen = open(1, 1);
        // On the first page of the first object, left starts nothing and keeps the screen open.
        screen.onLeftClick(null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    /**
     * With seekbarHold, moving right before the clip completes only shows the
     * learning-time-control alert; after completion it opens page 2.
     */
    @Test
    public void seekbarHoldRefusesTheNextPageUntilThePageWasWatched() {
        LorralioActivity.seekbarHold = true;
        EduContView10 screen = open(1, 1);
        prepared(screen.mediaView, 120000);
        screen.onRightClick(null);
        assertTrue(dialogMessage().startsWith("학습시간제어가 있는 과정입니다."));
        assertNull(shadowOf(screen).getNextStartedActivity());

        complete(screen.mediaView);
        screen.onRightClick(null);
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("pageNo", 0));
    }

    @Test
    public void employmentInsuranceTimeLimitEndReachesTheLmsAndTellsTheLearnerAfterARefusedPageMove() throws Exception {
        LorralioActivity.isGoyong = "Y";
        LorralioActivity.studyStatus = "ING";
        LorralioActivity.goyongControlTime = "1";
        LorralioActivity.goyongControlMessage = "<b>오늘의 학습 시간이 끝났습니다.</b>";
        LorralioActivity.seekbarHold = true;
        EduContView10 screen = open(1, 2);
        prepared(screen.mediaView, 120000);
        screen.onRightClick(null); // refused: the page was not watched; the limit starts again
        assertNull(shadowOf(screen).getNextStartedActivity());
        idle(60000);
        Map<String, String> end = lmsCall("setGoyongEnd.crd");
        assertEquals(SUBJ, end.get("p_subj"));
        assertEquals("2", end.get("p_pageno"));
        assertEquals("1", end.get("p_controltime"));
        assertEquals("오늘의 학습 시간이 끝났습니다.", dialogMessage());
        assertTrue(LorralioActivity.goyongFinished);
    }

    /**
     * Without extras the no-course-info toast shows and the screen finishes; the 2000 ms idle
     * checks that no delayed dialog follows.
     */
    @Test
    public void withoutExtrasTheNoCourseInfoToastShowsAndTheScreenCloses() {
        EduContView10 screen = start(EduContView10.class, new Intent(app(), EduContView10.class));
        assertTrue(ShadowToast.showedToast("과정정보가 없습니다."));
        assertTrue(screen.isFinishing());
        idle(2000);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aLostNetworkIsFoundWithinTenSecondsAndItsDialogClosesTheScreen() {
        EduContView10 screen = open(1, 1);
        prepared(screen.mediaView, 120000);
        idle(10000);
        // isShowing is tested rather than emptiness, since the shown list keeps dialogs already
        // dismissed, such as the loading one.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        idle(10000);
        assertTrue(dialogMessage().startsWith("네트워크가 끊어 졌습니다."));
        confirmDialog();
        assertTrue(screen.isFinishing());
    }
}
