package com.lorralio.kspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import com.lorralio.kspace.database.DatabaseHelper;
import com.lorralio.lms.LmsStubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the players as Android does: a screen started from an Intent with extras, its VideoView
 * around a MediaPlayer (LinkedVideoView), the LMS stand-in on a free port serving the files in
 * stubs/lms-files, the course state the launching screen sets back at its defaults.
 */
@Config(shadows = PlayerTestBase.LinkedVideoView.class)
public abstract class PlayerTestBase {

    LmsStubServer lms;
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void pointAtTheStandIns() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the app's AsyncTasks are done when started, at the player's time
        lms = new LmsStubServer(0, new File("stubs/lms-files"));
        LorralioApplication.baseUrl = lms.getBaseUrl();
        LorralioApplication.contextPath = "";
        LorralioActivity.contentServerUrl = lms.getBaseUrl() + "/contents/";
        LorralioActivity.playType = "streaming";
        LorralioActivity.useDirectFile = false;
        LorralioActivity.seekbarHold = false;
        LorralioActivity.isGoyong = "N";
        LorralioActivity.contentType = "";
        LorralioActivity.contentPath = "";
        LorralioActivity.usePrimaryHost = true;
        LorralioActivity.movieLoading = false; // the page a move opened started playing
        LorralioApplication.isMonitoring = false;
        MovieView.lastClickTime = 0;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : started) if (!c.get().isDestroyed()) c.destroy();
        lms.stop();
    }

    static LorralioApplication app() {
        return (LorralioApplication) RuntimeEnvironment.getApplication();
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent);
        started.add(c);
        c.setup();
        idle(0);
        return c.get();
    }

    ActivityController<?> controller(Activity screen) {
        for (ActivityController<?> c : started) if (c.get() == screen) return c;
        throw new IllegalArgumentException();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * VideoView as Android runs it around its MediaPlayer: once "prepared" hands it a player, that
     * player answers playing, position and duration and takes start, pause and seeks; before, the
     * view keeps the seek and the start for then. The end and errors reach the screen's listeners as
     * VideoView passes them on, with VideoView's own error dialog when the screen's listener returns false.
     */
    @Implements(VideoView.class)
    public static class LinkedVideoView extends ShadowVideoView {
        @RealObject VideoView view;
        MediaPlayer player;
        float speed = 1f; // the player's playback speed
        int seekWhenPrepared;
        boolean startWhenPrepared;

        @Implementation protected void setVideoURI(Uri uri) { release(); seekWhenPrepared = 0; super.setVideoURI(uri); }
        @Implementation protected void start() { if (player != null) player.start(); startWhenPrepared = true; super.start(); }
        @Implementation protected void pause() { if (isPlaying()) player.pause(); startWhenPrepared = false; super.pause(); }
        @Implementation protected void seekTo(int ms) { if (player != null) player.seekTo(ms); else seekWhenPrepared = ms; }
        @Implementation protected boolean isPlaying() { return player != null && player.isPlaying(); }
        @Implementation protected int getCurrentPosition() { return player == null ? 0 : player.getCurrentPosition(); }
        @Implementation protected int getDuration() { return player == null ? -1 : player.getDuration(); }
        @Implementation protected void stopPlayback() { release(); startWhenPrepared = false; super.stopPlayback(); }

        void release() { if (player != null) player.release(); player = null; }

        void prepare(int duration) throws Exception {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getVideoURIString()), new ShadowMediaPlayer.MediaInfo(duration, 0));
            player = new MediaPlayer() {
                @Override public void setPlaybackParams(PlaybackParams params) { speed = params.getSpeed(); }
            };
            player.setDataSource(getVideoURIString());
            player.prepare();
            player.setOnCompletionListener(p -> { if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(p); }); // played to its end
            if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(player);
            if (seekWhenPrepared != 0) player.seekTo(seekWhenPrepared);
            seekWhenPrepared = 0;
            if (startWhenPrepared) view.start(); // VideoView starts itself, so the app's view applies its speed
        }

        void complete() {
            ShadowMediaPlayer end = shadowOf(player);
            end.doStop();
            end.setCurrentPosition(player.getDuration());
            end.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
            if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(player);
        }

        /** Whether the screen's listener handled the error. */
        boolean error(int what, int extra) {
            MediaPlayer mp = player != null ? player : new MediaPlayer();
            player = null; // the view's error state: no position, no duration, a start waits for a new source
            if (getOnErrorListener() != null && getOnErrorListener().onError(mp, what, extra)) return true;
            Resources sys = Resources.getSystem();
            String text = what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ? "VideoView_error_text_invalid_progressive_playback" : "VideoView_error_text_unknown";
            if (view.getWindowToken() != null) new AlertDialog.Builder(view.getContext()).setMessage(sys.getIdentifier(text, "string", "android"))
                    .setPositiveButton(sys.getIdentifier("VideoView_error_button", "string", "android"), (d, w) -> {
                        if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(mp);
                    }).setCancelable(false).show();
            return false;
        }
    }

    static LinkedVideoView video(VideoView view) {
        return Shadow.extract(view);
    }

    static void prepared(VideoView view, int lengthMs) {
        try {
            video(view).prepare(lengthMs);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle(0); // the player's seek completes
    }

    /** A seek the learner makes; the player has it once the seek completes. */
    static void seek(VideoView view, int ms) {
        view.seekTo(ms);
        idle(0);
    }

    /** The clip reached at from a position, playing on for at most one 200 ms position tick. */
    static void assertReached(int from, String at) {
        assertTrue(at, Integer.parseInt(at) >= from && Integer.parseInt(at) <= from + 200);
    }

    /** The row saved for key after an error: the 2-minute clip, unfinished, at the last position tick after from. */
    static void assertSavedAfterError(String key, int from) {
        String[] saved = row(key);
        assertEquals("120000", saved[0]);
        assertReached(from, saved[1]);
        assertEquals("0", saved[2]);
    }

    static void complete(VideoView view) {
        video(view).complete();
        idle(0);
    }

    static boolean error(VideoView view, int extra) {
        return error(view, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
    }

    static boolean error(VideoView view, int what, int extra) {
        boolean handled = video(view).error(what, extra);
        idle(0);
        return handled;
    }

    static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** The nth (from 1) request the LMS stand-in got for call, waiting for the app's background task to send it. */
    Map<String, String> lmsCall(String call, int nth) throws InterruptedException {
        for (int wait = 0; wait < 100; wait++) {
            int n = 0;
            for (LmsStubServer.Request r : lms.getRequests()) {
                if (r.path.endsWith("/" + call) && ++n == nth) return r.params;
            }
            Thread.sleep(50);
        }
        fail("LMS got no " + call + " #" + nth + ": " + lms.getRequests());
        return null;
    }

    Map<String, String> lmsCall(String call) throws InterruptedException {
        return lmsCall(call, 1);
    }

    static void saveRow(String key, String all, String num, String complete) {
        DatabaseHelper db = new DatabaseHelper(app()).open();
        db.insertMovie(key, all, num, complete);
        db.close();
    }

    /** {length, position, complete} saved for key, null when there is no row. */
    static String[] row(String key) {
        DatabaseHelper db = new DatabaseHelper(app()).open();
        try {
            if (db.countMovie(key) == 0) return null;
            Cursor c = db.fetchMovie(key);
            String[] row = { c.getString(c.getColumnIndexOrThrow("movie_replay_time_all")),
                    c.getString(c.getColumnIndexOrThrow("movie_replay_time_num")),
                    c.getString(c.getColumnIndexOrThrow("movie_replay_complete")) };
            c.close();
            return row;
        } finally {
            db.close();
        }
    }
}
