package com.lorralio.kspace;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.widget.VideoView;

import com.lorralio.kspace.database.DatabaseHelper;
import com.lorralio.lms.LmsStubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the players as Android does: a screen started from an Intent with extras, the VideoView's
 * prepared, completion and error callbacks fired through Robolectric's shadow, the LMS stand-in on
 * a free port, the course state the launching screen sets back at its defaults.
 */
public abstract class PlayerTestBase {

    LmsStubServer lms;
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void pointAtTheStandIns() throws Exception {
        lms = new LmsStubServer(0);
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

    /** The player VideoView hands its prepared listener; as on a device, its seeks, play state and speed are the view's. */
    static class Player extends MediaPlayer {
        final VideoView view;
        final int length;
        float speed = 1f;

        Player(VideoView view, int length) {
            this.view = view;
            this.length = length;
        }

        @Override public int getDuration() { return length; }
        @Override public boolean isPlaying() { return view != null && view.isPlaying(); } // also asked while constructed
        @Override public void seekTo(long ms, int mode) { view.seekTo((int) ms); }
        @Override public void setPlaybackParams(PlaybackParams params) { speed = params.getSpeed(); }
    }

    static Player prepared(VideoView view, int lengthMs) {
        shadowOf(view).setDuration(lengthMs);
        Player player = new Player(view, lengthMs);
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        return player;
    }

    static void complete(VideoView view) {
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        idle(0);
    }

    static boolean error(VideoView view, int extra) {
        boolean handled = shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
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
