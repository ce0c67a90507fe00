/*
 * Runs one app screen by hand from system properties and prints what it shows. start() applies the
 * -Dset static fields, builds the -Dscreen Intent with -Dextras and opens it, then performs each
 * -Dactions entry through act() and calls print() after each one. open() and settle() carry
 * screens through Android's lifecycle, closing a screen once it finishes, and hide() drops the
 * player of a stopped screen. act() clicks, drags the seek bar and picks menu items only through
 * usable(), so a control a user could not reach is reported instead. print() counts the toasts and
 * LMS requests it already listed, so each step shows only what is new, and it keeps the last
 * started Intent for the follow action.
 */
package com.lorralio.kspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorralio.common.LorralioMediaPlayer.LorralioMediaView;
import com.lorralio.lms.LmsStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start tool (README "Starting the screens"): starts one screen as Android does, an Intent with
 * extras, against the LMS stand-in, drives it with actions as a user and Android would, and prints
 * what the screen shows after each. Runs only when -Dscreen is given; the normal test run skips it.
 * -Dextras='key=value;objectNo:int=1' ({lms} in a value is the stub's address), -Dactions='prepared,play,back',
 * -Dset='LorralioActivity.playType=download' (the static course state the launching screen sets),
 * -Dduration=120000 (clip length, ms), -Dlog=true (the app's log).
 */
@RunWith(ScreenStart.Runner.class)
public class ScreenStart extends PlayerTestBase {

    /** Skips the class without building a Robolectric sandbox when no screen is asked for. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError { super(c); }
        @Override public void run(RunNotifier notifier) {
            // fireTestIgnored with the runner's description marks the class as skipped in the
            // report rather than as passed.
            if (System.getProperty("screen") == null) notifier.fireTestIgnored(getDescription());
            else super.run(notifier);
        }
    }

    static final Logger HTTP_LOG = Logger.getLogger("com.sun.net.httpserver"); // warns on each HEAD the stub answers

    /**
     * The controller of the screen now shown; open() replaces it and stops the previous one.
     */
    ActivityController<? extends Activity> screen;
    /**
     * first is the -Dscreen Intent that reopen starts again; lastStarted is the newest Intent a
     * screen started, which follow opens.
     */
    Intent first, lastStarted;
    NetworkInfo network; // the one Android had before network:off
    /**
     * Whether the current screen has had onResume with no later onPause; open, settle and the
     * pause and resume actions keep it in step.
     */
    boolean resumed;
    /**
     * How many LMS requests and toasts print() has already reported.
     */
    int lmsSeen, toastsSeen;

    @Test
    public void start() throws Exception {
        // Sending ShadowLog to stdout puts the app's log messages between the printed steps.
        if ("true".equals(System.getProperty("log"))) ShadowLog.stream = System.out;
        // Raises that logger to SEVERE, so only its severe messages reach the output.
        HTTP_LOG.setLevel(Level.SEVERE);
        // Both hosts point at the LMS server's host, so either host the app picks reaches it.
        LorralioApplication.primaryHost = LorralioApplication.secondaryHost = LorralioApplication.hostOf(lms.getBaseUrl());
        // Each -Dset pair is Class.field=value, e.g. LorralioActivity.playType=download; getField
        // finds only public fields, and typed() parses the value from the field's declared type,
        // so a boolean or int field gets a parsed value.
        for (String[] kv : pairs(System.getProperty("set", ""))) {
            Class<?> c = Class.forName("com.lorralio.kspace." + kv[0].split("\\.")[0]);
            String field = kv[0].split("\\.")[1];
            ReflectionHelpers.setStaticField(c, field, typed(c.getField(field).getType().getSimpleName(), kv[1]));
        }
        // -Dscreen is a simple class name in com.lorralio.kspace.
        first = new Intent(app(), Class.forName("com.lorralio.kspace." + System.getProperty("screen")));
        // A key may carry a type after a colon: objectNo:int=1 puts an int 1 and flag:boolean=true
        // a boolean; with no type the value stays a String.
        for (String[] kv : pairs(System.getProperty("extras", ""))) {
            String[] key = kv[0].split(":");
            Object value = typed(key.length > 1 ? key[1] : "String", kv[1]);
            if (value instanceof Integer) first.putExtra(key[0], (int) (Integer) value);
            else if (value instanceof Boolean) first.putExtra(key[0], (boolean) (Boolean) value);
            else first.putExtra(key[0], (String) value);
        }
        System.out.println("LMS stub at " + lms.getBaseUrl() + "\n== start " + first.getComponent().getShortClassName() + " " + extras(first));
        try {
            open(first);
            print();
            String actions = System.getProperty("actions", "").trim();
            // Splits only on commas not followed by a digit or a minus, so error:1,-110 stays one
            // action: prepared,error:1,-110,back gives three.
            for (String action : actions.isEmpty() ? new String[0] : actions.split("\\s*,\\s*(?![-\\d])")) {
                System.out.println("== " + action);
                act(action);
                print();
            }
        } catch (RuntimeException crash) { // the app would stop here: say where in its code
            // Prints the first stack frame in the app's packages outside this class; the rethrow
            // then fails the run with the full trace.
            for (StackTraceElement at : crash.getStackTrace()) {
                if (at.getClassName().startsWith("com.lorralio.") && !at.getClassName().endsWith("ScreenStart")) { System.out.println("  crashed: " + crash + " at " + at); break; }
            }
            throw crash;
        }
    }

    /** Starts the screen of the intent; the one before it pauses, and stops once the new one shows. */
    @SuppressWarnings("unchecked")
    void open(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> before = screen;
        // The previous screen is paused before the new one is created, as Android pauses the old
        // one first.
        if (resumed) before.pause();
        // Only onCreate runs here, so a screen that finishes in onCreate is never started or
        // resumed.
        screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).create();
        resumed = !screen.get().isFinishing(); // finish() in onCreate: Android goes straight to onDestroy
        if (resumed) screen.start().postCreate(null).resume().visible();
        // The previous screen is stopped only after the new one is visible, and hide() lets its
        // player go; a destroyed screen is left alone.
        if (before != null && !before.get().isDestroyed()) hide(before.stop().get());
        settle();
    }

    /** Runs what is due on the main thread; a screen that finished is closed as Android closes it. */
    void settle() {
        // Runs everything due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
        // There is nothing to close unless the screen is finishing and not yet destroyed.
        if (!screen.get().isFinishing() || screen.get().isDestroyed()) return;
        // Goes through onPause if resumed, then onStop with the player dropped, then onDestroy, in
        // Android's order.
        if (resumed) screen.pause();
        resumed = false;
        hide(screen.stop().get());
        screen.destroy();
        // A second idle runs what the teardown posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stopped screen's window is hidden: the video surface goes and VideoView lets its player go. */
    static void hide(Activity a) {
        LinkedVideoView video = videoView(a);
        // Clearing startWhenPrepared keeps a later prepared action from starting a player the
        // screen never restarted.
        if (video != null) { video.release(); video.startWhenPrepared = false; }
    }

    void act(String action) throws Exception {
        Activity a = screen.get();
        // The text after the first colon, or the whole action when it has none; for drag:left:-200
        // it is left:-200.
        String arg = action.substring(action.indexOf(':') + 1);
        LinkedVideoView video = videoView(a);
        // Once the screen is destroyed, only reopen, follow and tick still act; any other action
        // prints a note.
        if (a.isDestroyed() && !action.matches("reopen|follow|tick:.*")) { System.out.println("  (the screen is closed)"); return; }
        // The action's name is the part before its first colon.
        switch (action.replaceAll(":.*", "")) {
            case "prepared":
                // Prepares with the -Dduration length, 120000 ms by default, which runs the
                // screen's prepared listener and any seek or start it queued.
                if (video != null && video.getVideoURIString() != null) video.prepare(Integer.getInteger("duration", 120000));
                else System.out.println("  (no video source to prepare)");
                break;
            case "complete":
                if (video != null && video.player != null) video.complete();
                else System.out.println("  (the player is not prepared)");
                break;
            // error:what,extra, e.g. error:1,-110; the screen's listener or the player's own
            // dialog then follows, as in PlayerTestBase.
            case "error": if (video != null) video.error(Integer.parseInt(arg.split(",")[0].trim()), Integer.parseInt(arg.split(",")[1].trim())); break;
            case "play": click(a.findViewById(R.id.btnPlay)); break;
            case "fwd": click(a.findViewById(R.id.btnNext10)); break;
            case "rew": click(a.findViewById(R.id.btnBefore10)); break;
            case "next": case "prev": // the page arrows: the first and the last button of the arrow frame
                // Only the ImageButtons in the arrow frame count: prev takes the first, next the
                // last, and an empty frame makes click() report no such control.
                List<View> arrows = views(a.findViewById(R.id.arrow));
                arrows.removeIf(v -> !(v instanceof ImageButton));
                click(arrows.isEmpty() ? null : arrows.get(action.equals("prev") ? 0 : arrows.size() - 1));
                break;
            case "click": // by id name or android:onClick method, the shown one first
                View named = null;
                // The first view matching by id name or onClick method is kept, unless a later
                // match is shown, which then replaces it.
                for (View v : views(a.getWindow().getDecorView())) if ((arg.equals(name(v)) || arg.equals(onClickMethod(v))) && (named == null || v.isShown())) named = v;
                click(named);
                break;
            case "seek": // a drag of the seek bar's thumb
                SeekBar bar = a.findViewById(R.id.seekBar);
                if (!usable(bar)) break;
                shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
                // ProgressBar's hidden setProgressInternal is called with fromUser true and no
                // animation, so onProgressChanged sees a user's change between the start and stop
                // of the drag.
                ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, Integer.parseInt(arg)),
                        ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                break;
            case "speed": case "res":
                Spinner menu = a.findViewById(action.startsWith("speed") ? R.id.btn_speed : R.id.btn_res);
                // The item position comes from the action, e.g. speed:1; false selects it without
                // animation.
                if (usable(menu)) menu.setSelection(Integer.parseInt(arg), false);
                break;
            // A tap at the middle of the screen.
            case "tap": touch(a, 0.5f, 0); break;
            // drag:left:-200 drags 200 px up at a quarter of the width; any other side uses three
            // quarters.
            case "drag": touch(a, arg.startsWith("left") ? 0.25f : 0.75f, Integer.parseInt(arg.replaceAll(".*:", ""))); break;
            // fling:left swipes 300 px leftwards; any other argument swipes 300 px rightwards.
            case "fling": fling(a, arg.equals("left") ? -300 : 300); break;
            case "network": // Android's connectivity, as the screen reads it
                ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The first network action keeps the NetworkInfo Android had, so any argument but
                // off restores it.
                if (network == null) network = cm.getActiveNetworkInfo();
                shadowOf(cm).setActiveNetworkInfo(arg.equals("off") ? null : network);
                break;
            case "back":
                // Down and up go to the dialog on top when one shows, else to the screen, as a
                // hardware key would.
                for (int key : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) front(a).dispatchKeyEvent(new KeyEvent(key, KeyEvent.KEYCODE_BACK));
                break;
            // pause and resume change only the lifecycle and the resumed flag; a repeated pause or
            // resume does nothing.
            case "pause": if (resumed) screen.pause(); resumed = false; break;
            case "resume": if (!resumed) screen.resume(); resumed = true; break;
            // tick:ms advances the main looper's clock and runs what falls due; it also works on a
            // closed screen.
            case "tick": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg))); break;
            case "dialog":
                // dialog:negative or dialog:neutral picks that button; any other argument picks
                // the positive one.
                int which = arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
                if (topDialog(a) instanceof AlertDialog) click(((AlertDialog) topDialog(a)).getButton(which));
                else System.out.println("  (no dialog with buttons)");
                break;
            // Starts the first Intent again, pausing and stopping the current screen if it is
            // still open.
            case "reopen": open(first); break;
            case "follow": if (lastStarted != null) open(lastStarted); else System.out.println("  (nothing was started)"); break;
            default: throw new IllegalArgumentException("unknown action " + action);
        }
        // Every action ends with settle(), so a screen that finished is closed before print()
        // runs.
        settle();
    }

    /** Whether a user can reach the control: shown, enabled, and not under a dialog. */
    boolean usable(View v) {
        Dialog top = topDialog(screen.get());
        // A view counts as covered when a dialog shows over the screen and the view is not in that
        // dialog's window.
        boolean covered = v != null && top != null && v.getRootView() != top.getWindow().getDecorView();
        if (v != null && v.isShown() && v.isEnabled() && !covered) return true;
        // Prints the reason, checked in order: no such control, not shown, under a dialog, or
        // disabled.
        System.out.println("  (" + (v == null ? "no such control" : name(v) + (!v.isShown() ? " is not shown" : covered ? " is under a dialog" : " is disabled")) + ": a user can't use it)");
        return false;
    }

    void click(View v) { if (usable(v)) v.performClick(); }

    /** The window that takes keys and touches: the dialog on top if one shows, else the screen. */
    static Window.Callback front(Activity a) {
        Dialog top = topDialog(a);
        return top != null ? top : a;
    }

    /** A tap (dy 0) or a vertical drag of dy px (up when negative) at that width fraction, in the screen's middle. */
    static void touch(Activity a, float xFraction, int dy) {
        Window.Callback to = front(a);
        // Taps and drags start at mid-height; x is the given fraction of the display width.
        float x = a.getResources().getDisplayMetrics().widthPixels * xFraction, y = a.getResources().getDisplayMetrics().heightPixels / 2f;
        long down = SystemClock.uptimeMillis();
        to.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move for every 10 px, 10 ms apart: dy -200 gives 20 moves, from y-10 to y-200.
        for (int i = 1; i <= Math.abs(dy) / 10; i++) to.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y + Integer.signum(dy) * 10 * i, 0));
        // The up comes |dy| + 50 ms after the down, at the end of the drag.
        to.dispatchTouchEvent(MotionEvent.obtain(down, down + Math.abs(dy) + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
        if (dy == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1)); // the tap is confirmed
    }

    /** A quick horizontal swipe of dx px (left when negative) across the screen's middle. */
    static void fling(Activity a, int dx) {
        Window.Callback to = front(a);
        // Centres the swipe: with dx -300 on a 1080 px wide display it runs from x 690 through 540
        // to 390.
        float x = a.getResources().getDisplayMetrics().widthPixels / 2f - dx / 2f, y = a.getResources().getDisplayMetrics().heightPixels / 2f;
        long down = SystemClock.uptimeMillis();
        // Down, one move halfway and up, at 0, 20 and 40 ms.
        to.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        to.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
        to.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    void print() {
        Activity a = screen.get();
        // The result the screen set with setResult, printed with its code and extras when there is
        // one.
        Intent result = shadowOf(a).getResultIntent();
        System.out.println("  screen: " + a.getClass().getSimpleName() + (a.isFinishing() ? " finishing" : "") + (a.isDestroyed() ? " closed" : "")
                + (result != null ? " result " + shadowOf(a).getResultCode() + " " + extras(result) : ""));
        StringBuilder texts = new StringBuilder(), controls = new StringBuilder();
        // Walks the window's shown views in drawing order: buttons as controls, marked (off) when
        // disabled; non-empty text views with their text; spinners with the selected item; seek
        // bars as progress/max; web views with their URL.
        for (View v : views(a.getWindow().getDecorView())) {
            if (!v.isShown()) continue;
            String off = v.isEnabled() ? "" : "(off)";
            if (v instanceof Button || v instanceof ImageButton) controls.append(' ').append(name(v)).append(off);
            else if (v instanceof TextView && ((TextView) v).length() > 0) texts.append(' ').append(name(v)).append("=\"").append(((TextView) v).getText()).append('"');
            else if (v instanceof Spinner) controls.append(' ').append(name(v)).append('=').append(((Spinner) v).getSelectedItem()).append(off);
            else if (v instanceof SeekBar) controls.append(' ').append(name(v)).append('=').append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax()).append(off);
            else if (v instanceof WebView) texts.append(" web=").append(((WebView) v).getUrl());
        }
        System.out.println("  texts:" + texts + "\n  controls:" + controls);
        LinkedVideoView video = videoView(a);
        // The player line is read from the VideoView shadow; prepared means a MediaPlayer is
        // attached.
        if (video != null) System.out.println("  player: uri=" + ((LorralioMediaView) video.view).getmUri() + " prepared=" + (video.player != null)
                + " playing=" + video.view.isPlaying() + " position=" + video.view.getCurrentPosition() + " duration=" + video.view.getDuration()
                + " speed=" + video.speed + " volume=" + ((LorralioMediaView) video.view).getVolume());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing over this screen are printed.
            if (!d.isShowing() || !ownedBy(d, a)) continue;
            StringBuilder line = new StringBuilder("  dialog: " + d.getClass().getSimpleName() + " \"" + shadowOf(d).getTitle() + "\"");
            if (d instanceof AlertDialog) {
                line.append(" \"").append(String.valueOf(shadowOf((AlertDialog) d).getMessage()).replace("\n", "\\n")).append('"');
                // The label of each visible button is listed, in positive, negative, neutral
                // order.
                for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
                    Button button = ((AlertDialog) d).getButton(b);
                    if (button != null && button.getVisibility() == View.VISIBLE) line.append(" [").append(button.getText()).append(']');
                }
            }
            System.out.println(line);
        }
        // A toast is printed only when the count grew since the last print, and then only the
        // latest one.
        if (ShadowToast.shownToastCount() > toastsSeen) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toastsSeen = ShadowToast.shownToastCount();
        // Drains every Intent started since the last print; the last one stays in lastStarted for
        // follow.
        for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; lastStarted = started) {
            System.out.println("  started: " + started.getComponent().getShortClassName() + " " + extras(started));
        }
        List<LmsStubServer.Request> got = lms.getRequests();
        // Only the LMS requests received since the last print.
        for (LmsStubServer.Request r : got.subList(lmsSeen, got.size())) System.out.println("  lms got: " + r);
        lmsSeen = got.size();
    }

    /** The dialog on top of the screen; null when none shows. */
    static Dialog topDialog(Activity a) {
        Dialog top = null;
        // The last showing dialog over the screen in the shown list counts as the one on top.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && ownedBy(d, a)) top = d;
        return top;
    }

    /** Whether the dialog shows over the screen; a closed screen's dialogs went with its window. */
    static boolean ownedBy(Dialog d, Activity a) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
        return c == a && !a.isDestroyed();
    }

    static LinkedVideoView videoView(Activity a) {
        // The shadow of the first VideoView in drawing order, or null on a screen without one.
        for (View v : views(a.getWindow().getDecorView())) if (v instanceof VideoView) return Shadow.extract(v);
        return null;
    }

    /** The view and all under it, in drawing order; a spinner's item views count as the spinner. */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        if (v != null) out.add(v);
        // A spinner's children are not walked, so its item views never appear on their own.
        if (v instanceof ViewGroup && !(v instanceof Spinner)) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The view's id name, else the method its android:onClick names, else its class. */
    static String name(View v) {
        if (v.getId() > 0xFFFFFF) return v.getResources().getResourceEntryName(v.getId()); // a resource id, not a generated one or none
        String method = onClickMethod(v);
        return method != null ? method : v.getClass().getSimpleName();
    }

    static String onClickMethod(View v) {
        // Reads View's private listener fields by reflection; a DeclaredOnClickListener is what
        // layout inflation sets for android:onClick, and it keeps the method name.
        Object info = ReflectionHelpers.getField(v, "mListenerInfo");
        Object click = info == null ? null : ReflectionHelpers.getField(info, "mOnClickListener");
        return click != null && click.getClass().getSimpleName().equals("DeclaredOnClickListener") ? ReflectionHelpers.getField(click, "mMethodName") : null;
    }

    static String extras(Intent intent) {
        Bundle b = intent.getExtras();
        StringBuilder s = new StringBuilder("{");
        // Keys in the bundle's order, as {key=value, key=value}; {} when there are no extras.
        if (b != null) for (String k : b.keySet()) s.append(s.length() > 1 ? ", " : "").append(k).append('=').append(b.get(k));
        return s.append('}').toString();
    }

    /** 'a=1;b=2' as {a, 1}, {b, 2}; {lms} in a value becomes the LMS stub's address. */
    List<String[]> pairs(String text) {
        List<String[]> out = new ArrayList<>();
        for (String pair : text.split(";")) {
            // Splits at the first '=' only, so a value may hold '='; the key is trimmed, the value
            // is not, and a part without '=' is skipped.
            if (pair.contains("=")) out.add(new String[] { pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).replace("{lms}", lms.getBaseUrl()) });
        }
        return out;
    }

    static Object typed(String type, String value) {
        switch (type) {
            // int, boolean and float values are trimmed and parsed; any other type, String
            // included, returns the text as given.
            case "int": return Integer.parseInt(value.trim());
            case "boolean": return Boolean.parseBoolean(value.trim());
            case "float": return Float.parseFloat(value.trim());
            default: return value;
        }
    }
}
