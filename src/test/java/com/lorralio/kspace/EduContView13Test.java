/*
 * Robolectric tests of EduContView13, a page player whose manifest adds an HTML sub file shown in
 * a popup. They cover the popup URL, swipe navigation, network loss, monitored-mode streaming, and
 * the progress saved on pause and on errors. Pages come from EduContView10Test's page and file,
 * with the sub file named like the video but ending in .html.
 */
package com.lorralio.kspace;

import static com.lorralio.kspace.EduContView10Test.SUBJ;
import static com.lorralio.kspace.EduContView10Test.file;
import static com.lorralio.kspace.EduContView10Test.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EduContView13Test extends PlayerTestBase {

    static Intent page13(int objectNo, int pageNo) {
        return page(EduContView13.class, objectNo, pageNo, "{\"mainFile\":\"" + file(objectNo, pageNo)
                + "\",\"subFile\":\"" + file(objectNo, pageNo).replace(".mp4", ".html") + "\"}");
    }

    EduContView13 open(int objectNo, int pageNo) {
        EduContView13 screen = start(EduContView13.class, page13(objectNo, pageNo));
        idle(1000); // playback starts a second after the loading dialog
        return screen;
    }

    /**
     * Streaming URL of a page in the test LMS's contents folder.
     */
    String content(int objectNo, int pageNo) {
        return lms.getBaseUrl() + "/contents/" + file(objectNo, pageNo);
    }

    /**
     * The video streams, and the popup button opens EduPopView3 with contentPath joined to the sub
     * file's relative path, plus the subject code.
     */
    @Test
    public void playsThePageAndItsPopupButtonOpensTheSubFileInEduPopView3() {
        LorralioActivity.contentPath = lms.getBaseUrl() + "/docs/";
        EduContView13 screen = open(1, 1);
        assertEquals(content(1, 1), shadowOf(screen.videoView).getVideoURIString());
        prepared(screen.videoView, 120000);
        assertTrue(screen.videoView.isPlaying());
        screen.btnShowPopupClick(null);
        Intent popup = shadowOf(screen).getNextStartedActivity();
        assertEquals(EduPopView3.class.getName(), popup.getComponent().getClassName());
        assertEquals(lms.getBaseUrl() + "/docs/edu12000001/01/01_01.html", popup.getStringExtra("url"));
        assertEquals(SUBJ, popup.getStringExtra("subjCode"));
    }

    @Test
    public void popupUrlOfTemplateContentOrOfAContentHost() {
        LorralioActivity.contentType = "template";
        LorralioActivity.templateBaseUrl = "http://127.0.0.1:8080/tpl";
        LorralioActivity.contentPath = "/mContents1/";
        assertEquals("http://127.0.0.1:8080/tpl/mContents1/edu12000001/01/01_01.html",
                start(EduContView13.class, page13(1, 1)).subUrl);
        LorralioActivity.contentType = "";
        LorralioActivity.usePrimaryHost = false;
        LorralioApplication.secondaryHost = "127.0.0.1:8082";
        assertEquals("http://127.0.0.1:8082/mContents1/edu12000001/01/01_01.html",
                start(EduContView13.class, page13(1, 1)).subUrl);
    }

    @Test
    public void flingingLeftOpensTheNextPage() {
        EduContView13 screen = open(1, 1);
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 200, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 200, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 200, 0));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(EduContView13.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("objectNo", 0));
        assertEquals(2, next.getIntExtra("pageNo", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLostNetworkShowsItsDialogAndClosesTheScreenButNotAPageLeftBefore() {
        controller(open(1, 2)).destroy();
        EduContView13 screen = open(1, 1);
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        idle(10000);
        assertTrue(dialogMessage().startsWith("네트워크가 끊어 졌습니다."));
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("네트워크")).count());
        confirmDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void restrictedModeStreamsInsteadOfTheDownloadAndRestoresItOnAPageMove() throws Exception {
        LorralioApplication.isMonitoring = true;
        LorralioActivity.playType = "download";
        LorralioActivity.downloadPrefix = "P";
        LorralioActivity.downloadSeq = "7";
        new File(app().downloadPath).mkdirs();
        new File(app().downloadPath, "P_7_01_01.mp4").createNewFile();
        EduContView13 screen = open(1, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_downloadMgr).getVisibility());
        assertEquals(content(1, 1), shadowOf(screen.videoView).getVideoURIString());
        screen.onRightClick(null);
        assertEquals("download", LorralioActivity.playType);
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("pageNo", 0));
    }

    @Test
    public void leavingBeforeTheClipIsPreparedSavesItAsNotWatched() {
        EduContView13 screen = open(1, 1);
        controller(screen).pause();
        assertEquals("0", row(SUBJ + ":" + content(1, 1))[2]);
    }

    @Test
    public void timeOutSavesTheLastPositionAndShowsTheServerDialog() {
        EduContView13 screen = open(1, 1);
        prepared(screen.videoView, 120000);
        seek(screen.videoView, 45000);
        idle(200); // the position tick
        assertTrue(error(screen.videoView, -110));
        assertSavedAfterError(SUBJ + ":" + content(1, 1), 45000);
        assertTrue(dialogMessage().startsWith("일시적으로 서버가 불안정하여"));
        confirmDialog();
        assertTrue(screen.isFinishing());
    }
}
