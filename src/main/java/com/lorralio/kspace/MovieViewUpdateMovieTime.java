/*
 * Plays one lesson video from a URL given in the intent extras, with a seek bar, a play/pause
 * button, ten-second skips, a speed spinner and vertical swipes that change volume (right half) or
 * screen brightness (left half). Two Handler loops run while the screen lives: `handler` copies
 * the player position into the seek bar, time text and currentPosition every 200 ms, and
 * `logHandler` starts a MovieLogTask every 30 s, which sends position and percent to the server
 * and advances lastWatchedSec. Watch state sits in static fields shared by all instances; onCreate
 * clears the completion flags and onDestroy clears lastWatchedSec and progressPercent. The
 * completion dialog and the back key report progress to WebPageView or StudyHome, chosen by the
 * "type" extra. On a server error the position is written to the local DatabaseHelper before a
 * dialog sends the user home.
 */
package com.lorralio.kspace;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorralio.common.LorralioMediaPlayer.LorralioMediaView;
import com.lorralio.common.LorralioMediaPlayer.playercontroll.PlayerSettingValue;
import com.lorralio.common.ProperyUtil;
import com.lorralio.kspace.database.DatabaseHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class MovieViewUpdateMovieTime extends  LorralioActivity {

    final String TAG = "MovieViewUpdateMovieTime";
    private GestureDetector gestureDetector;

    /**
     * Set to null by the back key after the player is released; both Handler loops and
     * MovieLogTask check for null and stop when they see it.
     */
    LorralioMediaView videoView;
    /**
     * The raw URL string, kept so the I/O error branch can load the same source again.
     */
    private String videoSource;
    /**
     * String form of the parsed URI, used as the key of this video's row in the local movie log.
     */
    String videoUri;

    // movie log status
    private int currentPosition = 0;
    /**
     * Length in ms taken in onPrepared; it is the seek bar's maximum and the time shown at
     * completion.
     */
    int duration = 0;
    /**
     * Refreshed by the UI loop only while playing and by syncAndPause, so it stays 0 until one of
     * them has run; the error branch uses it to judge completion.
     */
    private int videoDuration = 0;
    /**
     * Volatile because requestLog writes it on the AsyncTask worker thread while the UI thread
     * reads and writes it in the seek listener and the back key.
     */
    private static volatile int lastWatchedSec; //마지막 재생 위치(초)
    private static volatile int progressPercent; //학습 진도율
    /**
     * Whole seconds parsed from the "msec" extra; the back key never reports a position below it.
     */
    private static int startSec; // 학습창 시작위치

    private static boolean isCompletionShown = false;
    /**
     * Set when playback reaches the end and cleared after the back key has reported 100 percent,
     * so that report is sent only once.
     */
    private static boolean isCompletionPending;
    /**
     * Set by the outer error listener for errors it does not handle, and read by the completion
     * listener that the player calls afterwards.
     */
    private static boolean shouldFinishOnComplete;

    private static String subjectCode = "";
    private static String historySeq = "";
    /**
     * "Y" limits seeking to backward moves until isCompleted says the lesson is done.
     */
    private static String playHold = "";
    private static String isCompleted = "";

    /**
     * Picks which screen's updateStudyProgress gets the report; a value other than "WebPageView"
     * or "StudyHome" sends no report at all.
     */
    private static String pageType = "WebPageView";
    /**
     * The value "100" makes playback start from the beginning, ignoring the "msec" start position.
     */
    private static String tstep = "";

    /**
     * Opened in onCreate, reopened and closed again in the server-error branch, and closed in
     * onDestroy.
     */
    DatabaseHelper logDatabase;

    LinearLayout rightMenu, contViewPage;

    FrameLayout topPanel, arrowPanel, bottomPanel;
    private TextView totalTimeText, currentTimeText;

    // progress bar
    private SeekBar seekBar ;

    // 재생, 이전부터 다음
    ImageButton playButton;
    /**
     * Cross-fades between the two images of the play button: startTransition runs on pause and
     * reverseTransition on play.
     */
    TransitionDrawable playTransition;
    ImageButton before10Button;
    ImageButton next10Button;

    // 화살표
    ImageButton arrowLeftButton;
    ImageButton arrowRightButton;
    TextView arrowLeftText;
    TextView arrowRightText;

    // center element -->
    private LinearLayout centerItem;
    private ImageView volumeIcon;
    private ImageView brightnessIcon;
    private TextView centerText;
    /**
     * Any message hides the centre overlay; showCenterOverlay removes and re-posts it so the
     * overlay stays up while a swipe continues.
     */
    private Handler centerHideHandler;

    // media controller
    private MediaController mediaController;
    /**
     * Holds the same object as videoView, so the MediaController drives the custom view directly.
     */
    private MediaController.MediaPlayerControl mediaControl;

    // setting spinner
    private Spinner speedSpinner;

    // play hold
    private boolean playHoldFlag = false;

    private boolean isPaused = false;

    /**
     * Its order must match the label list built in onCreate, because one spinner position indexes
     * both.
     */
    private ArrayList<PlayerSettingValue.SpeedOption> speedOptions = new ArrayList<PlayerSettingValue.SpeedOption>();

    /**
     * Re-read on every scroll move so the left and right halves follow the current width of the
     * view.
     */
    private int videoWidth;

    // seek bar control
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {}

        // When playHold is "Y" and the lesson is not complete, only a drag back behind the current
        // position seeks; a forward drag does nothing, and while playing the UI loop moves the
        // thumb back to the real position within 200 ms. In every other case the drop position is
        // applied.
        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {

            if(playHold.equals("Y")){
                if(isCompleted.equals("N") || isCompleted.equals("")){

                    int positionMs = videoView.getCurrentPosition();     //현재 포지션
                    int targetMs = seekbar.getProgress();              //터치 포지션
                    int durationMs = videoView.getDuration();            //duration
                    // positionMs/1000 is integer division done before the float conversion, so the
                    // fraction is already gone. For example, 12345 ms becomes 12.0.
                    float positionSec = positionMs/1000;

                    // An equal or later target falls through with no seek and no update of the
                    // recorded position.
                    if(positionMs > targetMs){
                        // Before the backward seek, this records the furthest point reached so
                        // far. For example, positionMs=30000 and durationMs=120000 give lastWatchedSec=30 and
                        // progressPercent=25.
                        if (Math.round(positionSec) >= lastWatchedSec) {
                            lastWatchedSec = Math.round(positionSec);
                            progressPercent = (int) Math.round(((double) positionMs / durationMs) * 100);
                        }

                        syncAndPlay(targetMs);
                    }
                }else{
                    // A completed lesson under playHold may be seeked in either direction.
                    int targetMs = seekbar.getProgress();
                    syncAndPlay(targetMs);
                }
            }else{
                int targetMs = seekbar.getProgress();
                syncAndPlay(targetMs);
            }
        }
    };

    //current 위치로 재생
    private void syncAndPlay(int p) {
        // The seek happens while paused and playback restarts after it; the delayed message makes
        // the seek bar and time text follow the new position within 200 ms.
        Log.e("MovieView ", "doSyncMovie " + p);

        videoView.pause();

        // seekToExact is called only on API 26 and later. Older versions use seekTo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView.seekToExact(p);
        }
        else {
            videoView.seekTo(p);
        }

        videoView.start();

        handler.sendEmptyMessageDelayed(0,  200);
    }


    /**
     * Seeks and stays paused, then updates the seek bar, saved position, duration and time text at
     * once, because the UI loop refreshes these only while playing.
     */
    private void syncAndPause(int p) {
        Log.e("MovieViewUpdateMovieTime", "doSyncMovie " + p);

        videoView.pause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView.seekToExact(p);
        }
        else {
            videoView.seekTo(p);
        }

        // The position is read back from the player after the seek rather than taken from p, so
        // the display shows where the player actually landed.
        int cp = videoView.getCurrentPosition();
        seekBar.setProgress(cp);
        currentPosition = cp;
        videoDuration = videoView.getDuration();
        currentTimeText.setText(formatTime(cp / 1000));

    }





    /**
     * Reads the extras, binds the views, sets up the speed spinner and gesture detector, then
     * loads and starts the video and registers its prepared, completion and error listeners. An
     * empty URL shows a toast and closes the screen; any exception during loading also closes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_view);

        // Opened here because the error branch writes to it and onDestroy closes it.
        logDatabase = new DatabaseHelper(MovieViewUpdateMovieTime.this);
        logDatabase.open();

        Bundle extras = getIntent().getExtras();
        String movieUrl              = (extras == null) ? ""        : extras.getString("movieUrl");

        // For one specific application package id, FLAG_SECURE keeps the window out of screenshots
        // and screen recordings.
        if("com.multicampus.kspace.mhme".equals(getPackageName())){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // "msec" holds whole seconds, not milliseconds: it is multiplied by 1000 before the seek
        // below. A missing or empty value starts at 0; any other value must be an integer string.
        String strMsec               = (extras == null) ? ""        : extras.getString("msec");                    //시작위치
        isCompleted                  = (extras == null) ? ""        : extras.getString("isCompleted");
        tstep                        = (extras == null) ? ""        : extras.getString("tstep");                   //진도율
        subjectCode                  = (extras == null) ? ""        : extras.getString("subj");
        historySeq                   = (extras == null) ? ""        : extras.getString("historySeq");
        playHold                     = (extras == null) ? ""        : extras.getString("playHold");

        pageType        = (extras == null) ? "WebPageView"            : extras.getString("type");

        if(strMsec == null) {strMsec = "";}
        startSec = strMsec.equals("") ? 0 : Integer.parseInt(strMsec);
        isCompletionPending = false; // the previous lesson's completion must not report this one as complete
        shouldFinishOnComplete = false; // nor an error of the previous lesson close this one at its end

        // Null extras become empty or default strings so the equals calls made later on these
        // fields cannot throw.
        if(tstep == null) {tstep = "";}

        if(subjectCode == null) {subjectCode = "";}

        if(historySeq == null){ historySeq = "";}

        if(playHold == null) {playHold = "";}

        if(pageType == null) {pageType = "WebPageView";}

        seekBar 		= findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // set button
        playButton 		= findViewById(R.id.btnPlay);


        // The pause_play drawable is cast to TransitionDrawable so onPlayClick can animate between
        // its two layers.
        playTransition = (TransitionDrawable) getResources().getDrawable(R.drawable.pause_play);
        playTransition.setCrossFadeEnabled(true);
        playButton.setBackground(playTransition);

        before10Button 	= findViewById(R.id.btnBefore10);
        next10Button 	= findViewById(R.id.btnNext10);

        if ("kspace".equals("SOK")) {
            before10Button.setVisibility(View.VISIBLE);
            next10Button.setVisibility(View.VISIBLE);
        }

        // arrow
        arrowPanel     	= findViewById(R.id.arrow);
        arrowLeftButton = arrowPanel.findViewById(R.id.btn_arrowLeft);
        arrowRightButton= arrowPanel.findViewById(R.id.btn_arrowRight);

        arrowLeftText   = arrowPanel.findViewById(R.id.txt_arrowLeft);
        arrowRightText  = arrowPanel.findViewById(R.id.txt_arrowRight);

        contViewPage     =  arrowPanel.findViewById(R.id.contViewPage);


        rightMenu      = findViewById(R.id.rightMenu);

        // views
        topPanel       	= findViewById(R.id.top);
        arrowPanel     	= findViewById(R.id.arrow);
        bottomPanel    	= findViewById(R.id.bottom);
        totalTimeText   = findViewById(R.id.totalTime);
        currentTimeText = findViewById(R.id.currentTime);

        // show bottom
        bottomPanel.setVisibility(View.VISIBLE);

        //setting screen light
        windowParams = this.getWindow().getAttributes();
        // The brightness kept in savedBrightness is put into the window params; the window takes
        // changes through setAttributes, which the brightness swipe calls.
        windowParams.screenBrightness = savedBrightness;

        volumeIcon   = findViewById(R.id.iv_volume_center);
        brightnessIcon    = findViewById(R.id.iv_bright_center);
        centerText  =  findViewById(R.id.tv_center);
        centerItem  = findViewById(R.id.video_center_item);

        // A single handler instance, so removeMessages(0) in showCenterOverlay can cancel a
        // pending hide.
        centerHideHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideCenterOverlay();
            }
        };


        // set media view
        videoView =  findViewById(R.id.videoview);
        // This compiles only because LorralioMediaView implements
        // MediaController.MediaPlayerControl.
        mediaControl = videoView;
        mediaController = new MediaController(this);
        mediaController.setAnchorView(findViewById(R.id.llViewMain));
        mediaController.setMediaPlayer(mediaControl);
        mediaController.setEnabled(true);

        //setting spinner
        speedSpinner = findViewById(R.id.btn_speed);
        // Positions 0 to 3 are DOUBLESPEED, HIGHSPEED, MIDSPEED and LOWSPEED, matching the labels
        // added next.
        speedOptions.add(PlayerSettingValue.SpeedOption.DOUBLESPEED);
        speedOptions.add(PlayerSettingValue.SpeedOption.HIGHSPEED);
        speedOptions.add(PlayerSettingValue.SpeedOption.MIDSPEED);
        speedOptions.add(PlayerSettingValue.SpeedOption.LOWSPEED);

        ArrayList<String> list = new ArrayList<String>();
        list.add(PlayerSettingValue.SpeedOption.DOUBLESPEED.getLabel());
        list.add(PlayerSettingValue.SpeedOption.HIGHSPEED.getLabel());
        list.add(PlayerSettingValue.SpeedOption.MIDSPEED.getLabel());
        list.add(PlayerSettingValue.SpeedOption.LOWSPEED.getLabel());

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.speed_menu, list);
        adapter.setDropDownViewResource(R.layout.sprin_drop);

        speedSpinner.setAdapter(adapter);
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id){

                // Each case pauses, stores the chosen rate through ProperyUtil.setSpeed, then
                // calls start, so picking a speed leaves the video playing even if it was paused.
                switch (speedOptions.get(position)) {
                    case LOWSPEED:
                        videoView.pause();
                        ProperyUtil.setSpeed(PlayerSettingValue.SpeedOption.LOWSPEED.getSpeed());
                        videoView.start();
                        break;

                    case MIDSPEED:
                        videoView.pause();
                        ProperyUtil.setSpeed(PlayerSettingValue.SpeedOption.MIDSPEED.getSpeed());
                        videoView.start();
                        break;

                    case HIGHSPEED:
                        videoView.pause();
                        ProperyUtil.setSpeed(PlayerSettingValue.SpeedOption.HIGHSPEED.getSpeed());
                        videoView.start();

                        break;

                    case DOUBLESPEED:
                        videoView.pause();
                        ProperyUtil.setSpeed(PlayerSettingValue.SpeedOption.DOUBLESPEED.getSpeed());
                        videoView.start();
                        break;
                }
                // Cleared so that the next tap on the video toggles the controls again.
                spinnerTouched = false;

                // Choosing a speed also toggles the controls, hiding them if they were shown.
                if(bottomPanel.getVisibility() == View.VISIBLE) hideControls();
                else showControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerTouched = false;
            }

        });
        // On ACTION_UP this marks the spinner as touched, so the single tap seen by the gesture
        // detector through dispatchTouchEvent does not also toggle the controls; v.onTouchEvent
        // still lets the spinner open. Other actions return false and keep the spinner's normal
        // handling.
        speedSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    // 스피너가 터치되었음을 표시
                    spinnerTouched = true;

                    return v.onTouchEvent(event);
                }

                return false;
            }});

        // Index 3 is LOWSPEED, the last entry of both lists.
        speedSpinner.setSelection(3);

        // Below API 23 (Android M) the speed control is hidden.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            speedSpinner.setVisibility(View.GONE);

        // set gestureDetector
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            // Taps outside isTouchInVideoArea are ignored. A tap that follows a spinner touch only
            // clears the flag when the spinner is on screen; any other tap shows or hides the
            // controls.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if(!isTouchInVideoArea(e)) return super.onSingleTapConfirmed(e);

                if(spinnerTouched){
                    if(speedSpinner.isShown()){
                        spinnerTouched = false;
                    }
                }else{
                    if(bottomPanel.getVisibility() == View.VISIBLE) hideControls();
                    else showControls();
                }

                return super.onSingleTapConfirmed(e);
            }

            // Only vertical drags count: the horizontal step must be under scrollThreshold.
            // distanceY is the previous y minus the current y, so a value above 3 means the finger
            // moved up and raises the level by 0.01; below -3 lowers it. For example, volume 0.47
            // plus one step gives 0.48, and the overlay shows 48.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // bottom이 보이는 중이면 move안 보이게
                if(bottomPanel.getVisibility() == View.VISIBLE) return true;

                if(e2.getAction() == MotionEvent.ACTION_MOVE) {

                    videoWidth = videoView.getWidth();

                    // vertical
                    if(Math.abs(distanceX) < scrollThreshold) {
                        if((videoWidth / 2) < e2.getX()) {
                            if(distanceY > 3){

                                float volume = videoView.getVolume() + 0.01f;
                                showCenterOverlay((int)(100 * volume), true);
                                videoView.setVolume(volume);

                            }else if(distanceY < -3){

                                float volume = videoView.getVolume() - 0.01f;
                                showCenterOverlay((int)(100 * volume), true);
                                videoView.setVolume(volume);

                            }
                        }else{

                            if(distanceY > 3){
                                // Brightness moves only while it lies inside 0.01 to 0.99 before
                                // the step, so it stays near the range 0 to 1; for example, 0.99
                                // rises to 1.00 and further upward drags are ignored.
                                if(windowParams.screenBrightness <= 0.99f) {
                                    windowParams.screenBrightness += 0.01f;
                                    // Stored in savedBrightness as well, so the level is reapplied
                                    // the next time onCreate runs.
                                    savedBrightness = windowParams.screenBrightness;
                                    getWindow().setAttributes(windowParams);
                                    showCenterOverlay((int)(100 * (windowParams.screenBrightness)), false);
                                }
                            }else if(distanceY < -3){
                                if(windowParams.screenBrightness >= 0.01f){
                                    windowParams.screenBrightness -= 0.01f;
                                    savedBrightness = windowParams.screenBrightness;
                                    getWindow().setAttributes(windowParams);
                                    showCenterOverlay((int)(100 * (windowParams.screenBrightness)), false);
                                }
                            }
                        }
                    }
                }

                // Returning true consumes the scroll, so dispatchTouchEvent does not pass these
                // move events on to the views.
                return true;
            }

        });

        if(movieUrl.length() > 0) {

            try {
                // set url of movie
                Uri uri = Uri.parse(movieUrl);
                videoSource = movieUrl;
                videoUri = "" + uri;

                // init view
                videoView = findViewById(R.id.videoview);
                // The view is looked up again and given the URI; its listeners are registered
                // after start.
                videoView.setVideoURI(uri);
                videoView.requestFocus();

                // set position
                if (strMsec.equals("") || tstep.equals("100")) {
                    // With no start position, or with tstep "100", playback starts at 0; otherwise
                    // it seeks to strMsec seconds, for example "95" gives 95000 ms.
                    videoView.start();
                } else {
                    videoView.seekTo(Integer.parseInt(strMsec) * 1000);
                    videoView.start();
                }

                // Starts the UI loop after 200 ms and the first server log after 30 s.
                handler.sendEmptyMessageDelayed(0,  200);
                logHandler.sendEmptyMessageDelayed(0, 30000);

                // Returns true for errors it handles: I/O, time-out and server death. It is
                // registered directly below and then wrapped by a second listener.
                final MediaPlayer.OnErrorListener reloadOrReport = new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // An I/O error reloads the same source and resumes at the last position recorded
                        // by the UI loop. A server death comes as what, a time-out as extra.
                        switch (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? what : extra) {
                            // The reload resumes at currentPosition, the last value the UI loop
                            // saved while playing.
                            case MediaPlayer.MEDIA_ERROR_IO:
                                Uri movieUri = Uri.parse(videoSource);

                                videoView.setVideoURI(movieUri);
                                videoView.requestFocus();
                                videoView.seekTo(currentPosition);
                                videoView.start();

                                handler.sendEmptyMessageDelayed(0,  200);

                                break;

                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                // Reopened because this branch closes the database afterwards and
                                // can run more than once; a failure to open is ignored.
                                try { logDatabase.open(); }
                                catch(Exception e){}


                                // When Main.isPreview is set, nothing is written to the local log.
                                if(!Main.isPreview) {
                                    // 현재 지점 디비에 기록
                                    int p = currentPosition;
                                    int d = videoDuration;
                                    // A position at or past a known duration is marked complete.
                                    // For example, p=60000 with d=60000 gives 1.
                                    int isComplete = d > 0 && p >= d ? 1 : 0;

                                    // 재생 기록을 가져옴
                                    int cnt = logDatabase.countMovie(""+videoUri);
                                    // No row for this URI yet, so one is created with duration,
                                    // position and completion flag stored as strings.
                                    if(cnt == 0) {
                                        logDatabase.insertMovie(videoUri, "" + d, "" + p, "" + isComplete);
                                    }
                                    else {
                                        // 기록이 있는 경우
                                        Cursor row = logDatabase.fetchMovie("" + videoUri);
                                        // The stored position is a string of milliseconds, parsed
                                        // back into an int for the comparison below.
                                        long id = row.getLong(row.getColumnIndexOrThrow("id"));
                                        int loggedPosition = Integer.parseInt(row.getString(row.getColumnIndexOrThrow("movie_replay_time_num")));
                                        row.getString(row.getColumnIndexOrThrow("movie_replay_complete"));

                                        // 현재 지점이 기존 재생 시간보다 더 크다면
                                        if(p > loggedPosition) {
                                            // 해당 기록을 갱신
                                            logDatabase.updateMovie(id, videoUri, "" + d, "" + p, "" + isComplete);
                                        }

                                        row.close();
                                    }
                                }

                                // Closed here as well as in onDestroy.
                                logDatabase.close();

                                // The dialog cannot be cancelled; its only button leaves through
                                // onHome(null).
                                new AlertDialog.Builder(MovieViewUpdateMovieTime.this)
                                    .setIcon(R.drawable.alert_dialog_icon)
                                    .setTitle("알림")
                                    .setMessage("일시적으로 서버가 불안정하여 학습을 진행할 수 없습니다.\n잠시 후 다시 실행해 주세요.\n")
                                    .setPositiveButton("확인",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                onHome(null);
                                            }
                                        })
                                    .setCancelable(false)
                                    .show();
                                break;
                            // Errors not listed here are left unhandled; with false returned,
                            // MediaPlayer then calls the completion listener.
                            default:
                                return false;
                        }

                        return true;
                    }
                };
                // The second setOnErrorListener call below replaces this registration, and its
                // wrapper calls this listener first.
                videoView.setOnErrorListener(reloadOrReport);



                // MediaPlayer가 준비되었을 경우 호출
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer player) {
                        // getDuration gives milliseconds, so the seek bar range matches player
                        // positions one to one; 125000 ms shows as " / 02:05".
                        duration = player.getDuration();
                        Log.e(TAG, "[onPrepared getDuration]============ "+duration + "\n");
                        seekBar.setMax(duration);
                        seekBar.setProgress(0);

                        String td = formatTime(duration/1000);
                        totalTimeText.setText(" / " + td);
                        currentTimeText.setText("00:00");
                    }
                });

                // MediaPlayer가 완료되었을 경우 호출
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer player) {

                        // The button shows the replay image once the end is reached.
                        playButton.setBackground(getResources().getDrawable(R.drawable.replay));

                        String td = formatTime(duration/1000);
                        currentTimeText.setText(td);
                        seekBar.setProgress(duration);

                        // Error path: after an error that is not reloaded or reported to the
                        // server, completion reports zero progress and closes the screen, without
                        // the completion dialog.
                        if(shouldFinishOnComplete) {
                            shouldFinishOnComplete = false;

                            if (pageType.equals("WebPageView")) {
                                WebPageView.updateStudyProgress(0, 0, 0.0);
                            } else if (pageType.equals("StudyHome")) {
                                StudyHome.updateStudyProgress(0, 0, 0.0);
                            }

                            finish();
                            return;
                        }

                        // Marks the lesson complete for the back key, which reports 100 percent if
                        // the dialog is dismissed without its button.
                        progressPercent = 100;
                        isCompletionPending = true;



                        showCompletionDialog();
                    }
                });


                // MediaPlayer 오류 시 호출
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Reload, time-out and server death are handled above; any other error
                        // reports zero progress at the completion that the player's dialog sends.
                        if (reloadOrReport.onError(mp, what, extra)) return true;
                        shouldFinishOnComplete = true;
                        return false;
                    }

                });

                handler.sendEmptyMessageDelayed(0,  200);

            } catch(Exception e) {
                e.printStackTrace();
                finish();
            }
        } else {
            // An empty URL never reaches the player; the user sees a message and the screen
            // closes.
            Toast.makeText(
                    MovieViewUpdateMovieTime.this,
                    "재생할 동영상의 링크를 찾을 수 없습니다.",
                    Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    /**
     * The static progress fields are zeroed so the next lesson does not start with this one's last
     * position or percent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        lastWatchedSec = 0;
        progressPercent = 0;

        // Both loops end with the screen, however it closes.
        handler.removeCallbacksAndMessages(null);
        logHandler.removeCallbacksAndMessages(null);
        logDatabase.close();
    }

    /**
     * Uses raw screen coordinates and leaves out margins: 100 px at the right, 100 px at the top
     * and 190 px at the bottom. On a 1080 x 1920 screen a tap counts only when 0 < x < 980 and 100
     * < y < 1730.
     */
    @Override
    public boolean isTouchInVideoArea(MotionEvent e) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels - 100;
        int height = displayMetrics.heightPixels - 190;

        return ( e.getRawX() > 0 )
                && (e.getRawX() < width )
                && ( e.getRawY() > 100 )
                && (e.getRawY() < height );
    }


    /**
     * The bottom panel becomes visible at the start of the fade-in, with the page label and arrow
     * buttons and texts hidden; the arrow panel is shown only when the animation ends.
     */
    private void showControls() {
        Animation fadeIn = AnimationUtils.loadAnimation(MovieViewUpdateMovieTime.this, R.anim.bottom_fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                bottomPanel.setVisibility(View.VISIBLE);
                contViewPage.setVisibility(View.GONE);
                arrowLeftButton.setVisibility(View.GONE);
                arrowRightButton.setVisibility(View.GONE);
                arrowLeftText.setVisibility(View.GONE);
                arrowRightText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                arrowPanel.setVisibility(View.VISIBLE);
            }
        });

        // show!!
        bottomPanel.startAnimation(fadeIn);

    }

    /**
     * The arrow panel and its children are hidden at the start, and the bottom panel is set GONE
     * only after the fade-out ends, so its visibility still reads VISIBLE during the animation.
     */
    private void hideControls() {
        Animation fadeOut = AnimationUtils.loadAnimation(MovieViewUpdateMovieTime.this, R.anim.bottom_fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                arrowPanel.setVisibility(View.GONE);
                contViewPage.setVisibility(View.GONE);
                arrowLeftButton.setVisibility(View.GONE);
                arrowRightButton.setVisibility(View.GONE);
                arrowLeftText.setVisibility(View.GONE);
                arrowRightText.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomPanel.setVisibility(View.GONE);

            }
        });

        // hide!!
        bottomPanel.startAnimation(fadeOut);
    }

    /**
     * Its button reports the full length as both watched and total seconds with 100 percent; the
     * historySeq variant is used when one was passed. durationMs / 1000 is an integer division, so
     * 125400 ms gives 125. The screen then flags a refresh, runs prepareFinish and closes.
     */
    public void showCompletionDialog() {
        isCompletionShown = true;

        new AlertDialog.Builder(MovieViewUpdateMovieTime.this)
                .setIcon(R.drawable.alert_dialog_icon).setTitle("알림")
                .setMessage("동영상 재생이 완료되었습니다.")
                .setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int durationMs = videoView.getDuration();

                                if (pageType.equals("WebPageView")) {
                                    if (historySeq.equals("")) {
                                        WebPageView.updateStudyProgress(Math.round(durationMs / 1000), Math.round(durationMs / 1000), 100);
                                    } else {
                                        WebPageView.updateStudyProgress(Math.round(durationMs / 1000), Math.round(durationMs / 1000), 100, historySeq);
                                    }
                                } else if (pageType.equals("StudyHome")) {
                                    if (historySeq.equals("")) {
                                        StudyHome.updateStudyProgress(Math.round(durationMs / 1000), Math.round(durationMs / 1000), 100);
                                    } else {
                                        StudyHome.updateStudyProgress(Math.round(durationMs / 1000), Math.round(durationMs / 1000), 100, historySeq);
                                    }
                                }

                                refreshNeeded = true;
                                prepareFinish();
                                finish();
                            }
                        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back key order: the position is set first when nothing was recorded, then raised to
        // startSec when both the recorded and the current position lie below it, then raised to
        // the current position. Each step overrides progressPercent computed by the one before it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int positionMs = videoView.getCurrentPosition();     //현재 포지션
            int durationMs = videoView.getDuration();                 //duration

            // Nothing was recorded yet, so the current point is taken; with durationMs 0 the
            // double division gives NaN or Infinity, which the cast turns into 0 or
            // Integer.MAX_VALUE.
            if(lastWatchedSec == 0) {                               //lastWatchedSec이 zero일때
                lastWatchedSec = Math.round(positionMs / 1000);            //1000단위로 반올림
                progressPercent = (int) (((double) positionMs / durationMs) * 100);              //학습진도율 %설정
            }

            //시작위치가 재생위치보다 클 경우 시작위치로 설정
            if (startSec > Math.round(positionMs / 1000) && startSec > lastWatchedSec) {
                // For example, startSec=120, positionMs=30000 and durationMs=600000: the first
                // step gives 30 s, this step raises it to 120 s with progressPercent 20, and the
                // next step leaves it because 30 is below 120.
                lastWatchedSec = startSec;
                progressPercent = (int) ((((double) lastWatchedSec * 1000) / durationMs) * 100);       //학습진도율 %설정
            }


            //재생 위치가 마지막 재생 위치보다 클경우 재생 위치를 마지막 재생 위치로 설정
            if (lastWatchedSec < Math.round(positionMs/1000)) {
                lastWatchedSec = Math.round(positionMs/1000);
                progressPercent = (int)(((double) positionMs / durationMs) * 100);
            }

            // 재생이 완료된 경우 진도율 100%로 전달
            if (isCompletionPending) {

                if (pageType.equals("WebPageView")) {
                    if (historySeq.equals("")){
                        WebPageView.updateStudyProgress(Math.round(durationMs/1000), Math.round(durationMs/1000), 100);
                    }else{
                        WebPageView.updateStudyProgress(Math.round(durationMs/1000), Math.round(durationMs/1000), 100, historySeq);
                    }
                }else if(pageType.equals("StudyHome")) {
                    if (historySeq.equals("")){
                        StudyHome.updateStudyProgress(Math.round(durationMs/1000), Math.round(durationMs/1000), 100);
                    }else{
                        StudyHome.updateStudyProgress(Math.round(durationMs/1000), Math.round(durationMs/1000), 100, historySeq);
                    }
                }

                // Cleared so that the 100 percent report is sent only once.
                isCompletionPending = false;
            }else {

                // pageType에 해당하는 updateStudyProgress() 실행
                if (pageType.equals("WebPageView")) {
                    if (historySeq == null) {
                        WebPageView.updateStudyProgress(lastWatchedSec, Math.round(durationMs / 1000), progressPercent, historySeq);
                    } else if (historySeq.equals("")) {
                        WebPageView.updateStudyProgress(lastWatchedSec, Math.round(durationMs / 1000), progressPercent);
                    } else {
                        WebPageView.updateStudyProgress(lastWatchedSec, Math.round(durationMs / 1000), progressPercent, historySeq);
                    }
                } else if (pageType.equals("StudyHome")) {
                    if (historySeq == null) {
                        StudyHome.updateStudyProgress(lastWatchedSec, Math.round(durationMs / 1000), progressPercent, historySeq);
                    } else if (historySeq.equals("")) {
                        StudyHome.updateStudyProgress(lastWatchedSec, Math.round(durationMs / 1000), progressPercent);
                    } else {
                        StudyHome.updateStudyProgress(lastWatchedSec, Math.round(durationMs / 1000), progressPercent, historySeq);
                    }
                }
            }

            // After release the view is set to null, which stops both Handler loops and makes any
            // later MovieLogTask return without sending.
            videoView.releasePlayer();
            videoView.invalidate();
            videoView = null;

            refreshNeeded = true;
            prepareFinish();

            finish();
        }

        return false;
    }

    // controller method
    private String formatTime(int seconds) {
        // For example, 3725 s gives "01:02:05" and 125 s gives "02:05"; the hour part appears only
        // when it is above zero.
        int hour = seconds / 3600;
        int min = (seconds % 3600) / 60;
        int sec = seconds % 60;
        DecimalFormat format = new DecimalFormat("00");

        if (hour > 0) {
            return (format.format(hour) + ":" + format.format(min) + ":"+ format.format(sec));
        } else {

            return (format.format(min) + ":" + format.format(sec));
        }

    }

    /**
     * Pausing fades the button to its second image and hides the ten-second buttons; playing
     * reverses the fade, shows them and restarts both loops, since the log loop stops rescheduling
     * while paused.
     */
    public void onPlayClick(View v) {

        if(videoView.isPlaying()) {
            // set image
            playTransition.startTransition(200);

            before10Button.setVisibility(View.GONE);
            next10Button.setVisibility(View.GONE);

            videoView.pause();
        }
        else {
            // set image
            playTransition.reverseTransition(200);

            before10Button.setVisibility(View.VISIBLE);
            next10Button.setVisibility(View.VISIBLE);

            videoView.start();
            handler.sendEmptyMessageDelayed(0,  200);
            logHandler.sendEmptyMessageDelayed(0, 30000);

        }

    }

    /**
     * Moves back 10000 ms and keeps the current play or pause state.
     */
    public void onBeforeClick(View v) {
        if(videoView.isPlaying()) {
            seekBackward("play", 10000);
        } else {
            seekBackward("pause", 10000);
        }
    }

    /**
     * Moves forward 10000 ms and keeps the current play or pause state.
     */
    public void onNextClick(View v) {
        if(videoView.isPlaying()) {
            seekForward("play", 10000);
        } else {
            seekForward("pause", 10000);
        }
    }

    // arrow clicked
    public void seekBackward(String playStatus, int value) {
            // Only the exact string "play" resumes playback after the seek; any other value leaves
            // it paused.
            if ("play".equals(playStatus)) {
                syncAndPlay(videoView.getCurrentPosition() - value);
            } else {
                syncAndPause(videoView.getCurrentPosition() - value);
            }
    }

    public void seekForward(String playStatus, int value) {
            // The target is the current position plus value in milliseconds, handed to the same
            // seek helpers used by the seek bar.
            if ("play".equals(playStatus)) {
                syncAndPlay(videoView.getCurrentPosition() + value);
            } else {
                syncAndPause(videoView.getCurrentPosition() + value);
            }
    }

    // log thread
    class MovieLogTask extends AsyncTask {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on the worker thread; the result goes to onPostExecute on the UI thread.
            return requestLog((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result may be null when requestLog skipped the request.
            onLogResult((JSONObject)result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Skips the request when the view is gone or the position lies behind lastWatchedSec.
         * Otherwise it advances lastWatchedSec and sends subject, history number, percent and
         * watched seconds as query parameters. For example, p=90000 and d=600000 send p_tstep=15
         * and p_interval=90.
         */
        protected JSONObject requestLog(Void... params) {
            LorralioMediaView view = MovieViewUpdateMovieTime.this.videoView; // null once the back key released it
            if (view == null) {
                return null;
            }
            int p = view.getCurrentPosition();
            int d = view.getDuration();


            // 마지막 기록 위치보다 앞이면 서버에 기록하지 않는다.
            if(lastWatchedSec > Math.round(p/1000)) {
                return null;
            }
            else lastWatchedSec = Math.round(p/1000);

            int percent = (int) (((double) p / d) * 100);
            progressPercent = percent;

            String url = LorralioApplication.baseUrl + LorralioApplication.contextPath
                    + "/main/kodapp/setKodLog.crd"
                    + "?p_subj=" 		+ subjectCode
                    + "&p_historyseq=" 	+ historySeq
                    + "&p_tstep="       + percent
                    + "&p_interval="   	+ lastWatchedSec   ;

            return ((LorralioApplication)getApplication()).getJson(url);
        }

        /**
         * The server response is not used.
         */
        protected void onLogResult(JSONObject jsonObject) {}
    }

    // ui handler
    Handler handler = new Handler() {

        // Keeps rescheduling itself every 200 ms even while paused, but updates the seek bar, time
        // text and saved position only while playing. It stops for good once videoView is null.
        @Override
        public void handleMessage(Message msg) {

            if (videoView == null)  // 동영상 끝나면 핸들러도 종료를 해야함
            {
                return;
            }

            if(videoView.isPlaying()) {

                int p = videoView.getCurrentPosition();

                //progrss 이동
                seekBar.setProgress(p);
                // video position 저장
                currentPosition = p;
                videoDuration = videoView.getDuration();
                // ui change
                currentTimeText.setText(formatTime(p/1000));

            }

            handler.sendEmptyMessageDelayed(0,  200);
        }
    };

    // log handler
    Handler logHandler = new Handler() {

        // Reschedules only while playing, so a pause ends the 30 s chain until onPlayClick starts
        // it again; each run sends one log request.
        @Override
        public void handleMessage(Message msg) {

            if (videoView == null)  // 동영상 끝나면 핸들러도 종료를 해야함
            {
                return;
            }

            if(videoView.isPlaying()) {
                new MovieLogTask().execute(new Void[0]);
                logHandler.sendEmptyMessageDelayed(0, 30000);
            }

        }

    };

    /**
     * Every touch reaches the gesture detector first; events it consumes, such as vertical swipes,
     * are not passed to the views below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(gestureDetector.onTouchEvent(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    // resume method
    @Override
    public void onResume() {
        // Returning to the screen resumes at the saved position; at 0, on a first start, no extra
        // seek is made.
        Log.e("MovieView ", "onResume " + currentPosition);
        super.onResume();

        if (videoView != null && currentPosition > 0) {
            syncAndPlay(currentPosition);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the level with the volume or brightness icon and resets alpha to 1, since
     * hideCenterOverlay leaves it at 0. The hide is re-posted so the overlay fades 700 ms after
     * the last change.
     */
    private void showCenterOverlay(int level, boolean isVolume) {
        centerItem.animate().alpha(1.0f).setDuration(0);
        centerItem.setVisibility(View.VISIBLE);

        if(isVolume){
            volumeIcon.setVisibility(View.VISIBLE);
            brightnessIcon.setVisibility(View.GONE);
        }else{
            volumeIcon.setVisibility(View.GONE);
            brightnessIcon.setVisibility(View.VISIBLE);
        }

        centerText.setText(Integer.toString(level));

        centerHideHandler.removeMessages(0);
        centerHideHandler.sendEmptyMessageDelayed(0, 700);

    }

    /**
     * Fades to alpha 0 over 500 ms; the view stays VISIBLE, which is why showCenterOverlay
     * restores the alpha.
     */
    private void hideCenterOverlay(){
        centerItem.animate().alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                }
        );
    }
}
