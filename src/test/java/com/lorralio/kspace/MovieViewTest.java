/*
 * Drives MovieView under Robolectric through PlayerTestBase. Each test starts the screen with a
 * movieUrl extra, hands its video view a prepared player of a set length, then seeks, clicks,
 * presses back, completes or fails the player. It checks the database row kept per clip URL, the
 * setMovieProgress.crd request the LMS server receives, dialogs, toasts and whether the screen
 * finishes. Saved rows are {length ms, position ms, score}, where the score puts the watched share
 * of the clip on a 0..60 scale.
 */
package com.lorralio.kspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.lorralio.common.LorralioMediaPlayer.LorralioMediaView;
import com.lorralio.common.ProperyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MovieViewTest extends PlayerTestBase {

    /**
     * Also serves as the database key of the saved row and as the p_movie value sent to the LMS;
     * tests that need a second row change the file name or add a query.
     */
    static final String CLIP = "http://127.0.0.1:8080/vod/lesson1.mp4";

    /**
     * Only movieUrl is set, so the screen runs with the course state that PlayerTestBase resets
     * before each test.
     */
    MovieView open(String movieUrl) {
        return start(MovieView.class, new Intent(app(), MovieView.class).putExtra("movieUrl", movieUrl));
    }

    /**
     * Sends only the key-down; the idle(0) lets what the screen posts on the main looper, such as
     * its save and finish, run before the caller checks the row.
     */
    static void back(MovieView screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
        MovieView.lastClickTime = 0; // the next back press comes later than the 500 ms repeat guard
    }

    @Test
    public void playsTheClipFromThePositionSavedInTheDatabase() {
        // A row at 30 s of a 120 s clip with score 15, so the screen should resume at 30000 ms
        // rather than at 0.
        saveRow(CLIP, "120000", "30000", "15");
        LorralioMediaView video = open(CLIP).videoView;
        // The shadow records the URI given to setVideoURI, which must be the movieUrl extra
        // itself.
        assertEquals(CLIP, shadowOf(video).getVideoURIString());
        // prepare hands the view a 120000 ms player, and any seek or start the screen asked for
        // beforehand is applied then.
        prepared(video, 120000);
        assertEquals(30000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void speedMenuSetsTheSpeedThePlayerPlaysAt() {
        MovieView screen = open(CLIP);
        prepared(screen.videoView, 120000);
        Spinner menu = screen.findViewById(R.id.btn_speed);
        menu.getOnItemSelectedListener().onItemSelected(menu, null, 1, 1); // "1.5x"
        // ProperyUtil keeps the chosen speed, and the LinkedVideoView shadow records the
        // PlaybackParams speed the screen passed to its MediaPlayer.
        assertEquals(1.5f, ProperyUtil.getSpeed(), 0f);
        assertEquals(1.5f, video(screen.videoView).speed, 0f);
        assertTrue(screen.videoView.isPlaying());
    }

    @Test
    public void skipButtonsMoveTenSecondsWhilePlayingAndWhilePaused() {
        MovieView screen = open(CLIP);
        LorralioMediaView video = screen.videoView;
        prepared(video, 120000);
        // At 30 s the ten-second skips land at 40000 forward and 30000 back, away from both ends
        // of the clip.
        seek(video, 30000);
        // The click handler is called directly with a null view; idle(0) then lets the player's
        // seek complete on the looper.
        screen.onNextClick(null);
        idle(0);
        assertEquals(40000, video.getCurrentPosition());
        assertTrue(video.isPlaying());

        // Toggles to pause, so the backward skip is checked on a paused player, which must stay
        // paused at 30000.
        screen.onPlayClick(null); // pause
        screen.onBeforeClick(null);
        idle(0);
        assertEquals(30000, video.getCurrentPosition());
        assertFalse(video.isPlaying());
    }

    @Test
    public void backKeySavesPositionAndScoreAndSyncsThemToTheLms() throws Exception {
        MovieView screen = open(CLIP);
        prepared(screen.videoView, 120000);
        seek(screen.videoView, 30000);
        back(screen);
        assertArrayEquals(new String[] { "120000", "30000", "15" }, row(CLIP)); // score: 30 of 120 s on 0..60
        assertTrue(screen.isFinishing());
        // lmsCall waits until the background request reaches the server; p_time_num carries the
        // position in ms and p_resume the same position in seconds.
        Map<String, String> sync = lmsCall("setMovieProgress.crd");
        assertEquals(CLIP, sync.get("p_movie"));
        assertEquals("30000", sync.get("p_time_num"));
        assertEquals("15", sync.get("p_complete"));
        assertEquals("30", sync.get("p_resume"));
    }

    @Test
    public void backKeyNeverLowersSavedProgressAndSavesANearlyWatchedClipFromTheStart() {
        // A saved row ahead of the learner: 90 of 120 s, score 45.
        saveRow(CLIP, "120000", "90000", "45");
        MovieView screen = open(CLIP);
        prepared(screen.videoView, 120000);
        seek(screen.videoView, 30000);
        back(screen);
        // Stopping at 30 s left the higher saved position and score untouched.
        assertArrayEquals(new String[] { "120000", "90000", "45" }, row(CLIP));

        // A second clip URL gives a separate row with no saved progress.
        String other = CLIP.replace("lesson1", "lesson2");
        screen = open(other);
        prepared(screen.videoView, 120000);
        seek(screen.videoView, 118000); // score 59: counts as watched
        back(screen);
        // Score 59 is 118000 × 60 / 120000; the position is saved as 0, so the next start plays
        // from the beginning.
        assertArrayEquals(new String[] { "120000", "0", "59" }, row(other));
    }

    @Test
    public void completionSavesTheWholeClipSyncsAndShowsTheFinishDialog() throws Exception {
        MovieView screen = open(CLIP);
        prepared(screen.videoView, 120000);
        // Fires the view's completion listener with the player parked at its 120000 ms end.
        complete(screen.videoView);
        // The whole clip is saved: the position equals the length and the score is the full 60.
        assertArrayEquals(new String[] { "120000", "120000", "60" }, row(CLIP));
        assertEquals("60", lmsCall("setMovieProgress.crd").get("p_complete"));
        assertEquals("동영상 재생이 완료되었습니다.", dialogMessage());
        // The positive button of the finish dialog is what ends the screen.
        confirmDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serverErrorsSaveTheLastPositionWithoutLoweringTheScoreAlertAndEndWithTheScreen() {
        String[][] cases = { // the error (what, extra), the score saved before, the score after
                { "1", "-110", "59", "59" }, // a time-out after a nearly watched clip was saved to restart at 0
                { "100", "0", null, "22" } }; // a server death: 45 of 120 s on 0..60
        for (String[] c : cases) {
            // The query gives each case its own row key, so one case's row never seeds the other.
            String clip = CLIP + "?e=" + c[0];
            // Only the first case starts from a saved row, at position 0 with score 59.
            if (c[2] != null) saveRow(clip, "120000", "0", c[2]);
            MovieView screen = open(clip);
            prepared(screen.videoView, 120000);
            seek(screen.videoView, 45000);
            idle(200); // the position tick
            // error() returns whether the screen's listener handled the error; true here, so the
            // shadow shows no player error dialog of its own.
            assertTrue(error(screen.videoView, Integer.parseInt(c[0]), Integer.parseInt(c[1])));
            String[] saved = row(clip);
            // The saved position is the last tick's: 45000 plus at most one 200 ms tick.
            assertReached(45000, saved[1]);
            // The time-out case keeps the saved 59 instead of lowering it; the fresh case stores
            // 22, from 45 of 120 s on 0..60, which is 22.5.
            assertEquals(c[3], saved[2]);
            assertTrue(dialogMessage().startsWith("일시적으로 서버가 불안정하여"));
            confirmDialog();
            assertTrue(screen.isFinishing());
            // Destroying through the controller runs onDestroy before the progress handler is
            // checked.
            controller(screen).destroy();
            assertFalse(screen.progressHandler.hasMessages(0)); // the position tick ended with the screen
        }
    }

    @Test
    public void ioErrorReloadsTheClipAtTheLastPosition() {
        MovieView screen = open(CLIP);
        LorralioMediaView video = screen.videoView;
        prepared(video, 120000);
        seek(video, 45000);
        // One position tick records the 45 s point in the screen.
        idle(200);
        // Pausing and seeking to 0 move the player away from the recorded point, so the reload
        // below must take its position from the screen's record, not from the player.
        video.pause();
        seek(video, 0);
        // Extra -1004 with the unknown what; the screen handles it and sets the same URI again
        // instead of closing.
        assertTrue(error(video, -1004));
        assertEquals(CLIP, shadowOf(video).getVideoURIString());
        // The reload needs a fresh prepare, because error() dropped the player.
        prepared(video, 120000);
        assertReached(45000, "" + video.getCurrentPosition());
        assertTrue(video.isPlaying());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutMovieUrlTheLinkNotFoundToastShowsAndTheScreenCloses() {
        // No extras at all.
        MovieView screen = start(MovieView.class, new Intent(app(), MovieView.class));
        assertEquals("재생할 동영상의 링크를 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
