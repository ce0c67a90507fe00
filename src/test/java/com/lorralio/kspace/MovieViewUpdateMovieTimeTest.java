/*
 * Drives MovieViewUpdateMovieTime, the player that a study page starts with a start second (msec),
 * a progress percentage (tstep), a history sequence and a playHold flag. open() builds that Intent
 * for a 120 s clip and prepares the player. The tests then advance the main looper, seek, press
 * back, and complete or fail the player. They read the setKodLog.crd request sent after 30 s of
 * playing and the setStudyProgress.crd report sent when the screen ends. In both, p_interval is
 * the second reached and p_tstep the percentage of the clip.
 */
package com.lorralio.kspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.lorralio.common.LorralioMediaPlayer.LorralioMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MovieViewUpdateMovieTimeTest extends PlayerTestBase {

    /**
     * Every test prepares this clip at 120000 ms, so all percentages below are shares of 120 s.
     */
    static final String CLIP = "http://127.0.0.1:8080/vod/study7.mp4";

    /** The study page's call: start at msec seconds, progress tstep %, reported back to WebPageView. */
    MovieViewUpdateMovieTime open(String msec, String tstep, String playHold) {
        // All numeric extras go in as Strings; isCompleted is always N here, so a finished state
        // can only come from tstep.
        Intent intent = new Intent(app(), MovieViewUpdateMovieTime.class).putExtra("movieUrl", CLIP)
                .putExtra("msec", msec).putExtra("isCompleted", "N").putExtra("tstep", tstep).putExtra("subj", "S100")
                .putExtra("historySeq", "H7").putExtra("playHold", playHold).putExtra("type", "WebPageView");
        MovieViewUpdateMovieTime screen = start(MovieViewUpdateMovieTime.class, intent);
        // Prepared at once, so each test begins with the player already at its start point and
        // playing.
        prepared(screen.videoView, 120000);
        return screen;
    }

    @Test
    public void playsFromMsecAndLogsProgressToTheLmsEvery30Seconds() throws Exception {
        // Starts at 40 s with 20% recorded and playHold off.
        LorralioMediaView video = open("40", "20", "N").videoView;
        assertEquals(40000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        // Thirty seconds of main-looper time both advance the player and let the screen's timed
        // log fire, with its AsyncTask run inline by the base class.
        idle(30000);
        Map<String, String> log = lmsCall("setKodLog.crd");
        assertEquals("S100", log.get("p_subj"));
        assertEquals("H7", log.get("p_historyseq"));
        assertEquals("58", log.get("p_tstep")); // played on from 40 s to 69 of 120 s
        // p_interval is the second reached when the log fired; 69 of 120 s is 57.5%, which the log
        // carries as 58.
        assertEquals("69", log.get("p_interval"));
    }

    /**
     * Only the key-down and no idle, so the next step sees just what the screen did on the key
     * itself.
     */
    static void back(MovieViewUpdateMovieTime screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void withoutMsecItPlaysFromTheStartAndWithoutExtrasItClosesWithItsToast() {
        // Only movieUrl, with no msec, tstep or history, and the clip still starts at 0 and plays.
        MovieViewUpdateMovieTime screen = start(MovieViewUpdateMovieTime.class, new Intent(app(), MovieViewUpdateMovieTime.class).putExtra("movieUrl", CLIP));
        prepared(screen.videoView, 120000);
        assertEquals(0, screen.videoView.getCurrentPosition());
        assertTrue(screen.videoView.isPlaying());

        // No movieUrl: the screen shows its toast and finishes during setup.
        screen = start(MovieViewUpdateMovieTime.class, new Intent(app(), MovieViewUpdateMovieTime.class));
        assertEquals("재생할 동영상의 링크를 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSeekBackBeforeTheStartKeepsTheFurthestLoggedPointForTheBackKey() throws Exception {
        MovieViewUpdateMovieTime screen = open("40", "20", "N");
        idle(30000);
        // The first log marks 69 s as the furthest point.
        assertEquals("69", lmsCall("setKodLog.crd").get("p_interval"));
        // A seek to 20 s, before both the start point and the logged point.
        seek(screen.videoView, 20000);
        back(screen);
        Map<String, String> report = lmsCall("setStudyProgress.crd");
        // The report keeps 69 s and its 58%, not the 20 s the player is at.
        assertEquals("69", report.get("p_interval"));
        assertEquals("58", report.get("p_tstep"));
    }

    @Test
    public void aLogRequestStillRunningWhenTheBackKeyReleasesThePlayerSendsNothing() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so the 30 s log request is still pending
        // when back is pressed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MovieViewUpdateMovieTime screen = open("40", "20", "N");
        idle(30000); // the 30 s log request is on its way
        back(screen);
        // The held tasks run only after the back key has released the player.
        for (Runnable task : background) task.run();
        // Waiting for the back-key report gives requests from the held tasks time to arrive before
        // the check below.
        lmsCall("setStudyProgress.crd");
        // The pending log task sent nothing once the player was released.
        assertTrue(lms.getRequests().stream().noneMatch(r -> r.path.endsWith("/setKodLog.crd")));
    }

    @Test
    public void aFinishedLessonPlaysFromTheStart() {
        // tstep 100 marks the lesson as finished, so msec 40 is ignored and playback starts at 0.
        assertEquals(0, open("40", "100", "N").videoView.getCurrentPosition());
    }

    @Test
    public void playHoldKeepsTheFurthestPointOfASeekBackForTheBackKeyReport() throws Exception {
        // Starts at 10 s with playHold Y.
        MovieViewUpdateMovieTime screen = open("10", "20", "Y");
        // A direct seek moves the player to 60 s, the furthest point reached.
        seek(screen.videoView, 60000); // watched on to one minute
        SeekBar bar = screen.findViewById(R.id.seekBar);
        // Setting the bar and calling its stop-tracking listener acts as the end of a user's drag
        // back to 20 s.
        bar.setProgress(20000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(0);
        // The drag did move the player back.
        assertEquals(20000, screen.videoView.getCurrentPosition());

        back(screen);
        assertTrue(screen.isFinishing());
        Map<String, String> report = lmsCall("setStudyProgress.crd");
        // The report keeps 60 s, with the clip's 120 s total and 50%, which is 60 of 120.
        assertEquals("60", report.get("p_interval"));
        assertEquals("120", report.get("p_total"));
        assertEquals("50", report.get("p_tstep"));
        assertEquals("H7", report.get("p_historyseq"));
    }

    @Test
    public void completionDialogReportsTheWholeLessonAndTheNextLessonReportsItsOwn() throws Exception {
        // Starting at 0 lets completion cover the whole clip.
        MovieViewUpdateMovieTime screen = open("0", "20", "N");
        complete(screen.videoView);
        assertEquals("동영상 재생이 완료되었습니다.", dialogMessage());
        confirmDialog();
        assertTrue(screen.isFinishing());
        // The first setStudyProgress.crd request is the one sent on completion: the full 120 s and
        // 100%.
        Map<String, String> report = lmsCall("setStudyProgress.crd", 1);
        assertEquals("120", report.get("p_interval"));
        assertEquals("100", report.get("p_tstep"));
        // Destroying runs onDestroy before the UI handler is checked.
        controller(screen).destroy();
        assertFalse(screen.handler.hasMessages(0)); // the UI loop ended with the screen

        // A second screen at 30 s; its report is the second request of that kind, 30 s and 25% (30
        // of 120), unaffected by the first lesson's 100%.
        screen = open("30", "20", "N");
        back(screen);
        report = lmsCall("setStudyProgress.crd", 2);
        assertEquals("30", report.get("p_interval"));
        assertEquals("25", report.get("p_tstep"));
    }

    @Test
    public void aTimeOutSavesThePositionAndAlertsWhileAnotherErrorShowsThePlayersDialogThenReportsZeroProgress() throws Exception {
        MovieViewUpdateMovieTime screen = open("30", "20", "N");
        idle(200); // the position tick
        // The two-argument error() uses MEDIA_ERROR_UNKNOWN as what and -110 as extra.
        assertTrue(error(screen.videoView, -110));
        // The time-out saved the 120 s clip, unfinished, at the last tick from 30 s.
        assertSavedAfterError(CLIP, 30000);
        assertTrue(dialogMessage().startsWith("일시적으로 서버가 불안정하여"));
        confirmDialog();
        assertTrue(screen.isFinishing());
        controller(screen).destroy();

        screen = open("30", "20", "N");
        // A fresh screen at 30 s, with 1000 ms of looper time before the error.
        idle(1000);
        // The screen's listener does not handle this extra, so the VideoView shadow shows its own
        // error dialog.
        assertFalse(error(screen.videoView, MediaPlayer.MEDIA_ERROR_UNSUPPORTED));
        // The first dialog is the previous screen's time-out alert; the second is the player's.
        assertEquals(2, ShadowDialog.getShownDialogs().size()); // the player's own error dialog
        // The player dialog's positive button passes the error on as completion, as VideoView
        // does.
        confirmDialog();
        assertTrue(screen.isFinishing());
        // Still two: the completion that the dialog fired opened no completion dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size()); // no completion dialog
        Map<String, String> report = lmsCall("setStudyProgress.crd");
        // The report after that end carries 0 s and 0%.
        assertEquals("0", report.get("p_interval"));
        assertEquals("0", report.get("p_tstep"));
    }
}
