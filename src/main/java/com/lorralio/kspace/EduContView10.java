/*
 * Plays one mp4 lesson page in a video view and stores how far the learner has watched in a local
 * database. onCreate wires up the controls and gestures, builds the media address from the
 * intent's JSON item and the server settings, shows a loading dialog, and about one second later
 * calls startPlayback, which picks a downloaded file or a stream and hands it to playMovie to
 * resume from the stored position. Main-thread Handlers poll while the page is open:
 * progressHandler moves the seek bar and lastPosition every 200 ms, loadingHandler closes the
 * dialog once playback runs, networkCheckHandler checks connectivity every 10 s, and goyongHandler
 * counts down the employment-insurance time limit. The flags playbackActive and navigating stop
 * these loops. saveProgress writes the position on pause and before page moves, and the player
 * error paths write the last polled values.
 */
package com.lorralio.kspace;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.lorralio.common.LorralioMediaPlayer.playercontroll.PlayerSettingValue.ResolutionOption;
import com.lorralio.common.LorralioMediaPlayer.playercontroll.PlayerSettingValue.SpeedOption;
import com.lorralio.common.FileCheckUtil;
import com.lorralio.common.FileExtensionUtil;
import com.lorralio.common.ProperyUtil;
import com.lorralio.kspace.database.DatabaseHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// ============================================================
// Activity 파일
// 파일 설명: mp4 동영상을 재생하기 위한 activity


public class EduContView10 extends LorralioActivity {

    /**
     * Log tag for every Log call here except the player error log, which logs under "player".
     */
    final String tag                        = "EduContView10";
    final String rootFolder                 = "docs";                                        // 컨텐츠가 받아지는 폴더
    /**
     * Set in onCreate from directFileUrl, from an absolute http(s) mainFile, or from
     * contentServerUrl plus mainFile, then read by startPlayback.
     */
    String       mszMainFile                = "";                                            // 모듈에서 재생될 컨텐츠 경로 및 파일명 전체
    String 		 mszResourcePath            = "";
    final String mnfObjPath                 = "manifest\\objects\\object";	                 // 오브젝트 xml search path
    final String mnfPgsPath                 = "manifest\\objects\\object\\pages\\page";	     // 페이지 xml search path
    /**
     * Forms the first half of the database key subjCode + ":" + mediaUri, so the same URI under
     * two subjects is stored as two rows.
     */
    String       subjCode                   = "";                                            // 과목 코드 / ex) edu12000001
    /**
     * Read from the intent extras and passed with pageNo to getPageInfo and findPage to locate
     * this page and its neighbours.
     */
    int          objectNo                   = 1;                                             // 오브젝트 아이디
    int          pageNo                     = 1;                                             // 페이지 번호
    /**
     * Set only by progressHandler while the video is playing, so it stays 0 until the first tick;
     * the server-error paths save it as the file length.
     */
    private int  duration                   = 0;                                             // 동영상의 전체 재생 시간

    /* Android 변수 */
    ProgressDialog progressDialog;                                                           // 동영상 로딩시에 띄우는 ProgressDialog
    /**
     * Set true when the dialog opens in onCreate; loadingHandler stops polling once it is false.
     */
    private boolean loadingDialogShown 		= false; 										 // 로딩창 표시 여부
    /**
     * Gates progressHandler and loadingHandler: when false, the next tick returns without posting
     * again, so code that sets it true must also post a new message to restart the loop.
     */
    boolean playbackActive     				= false;                                         // 동영상이 재생 중인지 여부

    /**
     * Indices match the label list built in onCreate, so spinner index 0..3 maps to DOUBLESPEED,
     * HIGHSPEED, MIDSPEED, LOWSPEED.
     */
    private Spinner speedSpinner;
    private ArrayList<SpeedOption>  speedOptions = new ArrayList<SpeedOption>();

    /**
     * Indices match the label list, so spinner index 0..2 maps to LOWRESOLUTION, MIDRESOLUTION,
     * HIGHRESOLUTION.
     */
    private Spinner resolutionSpinner;
    private ArrayList<ResolutionOption>  resolutionOptions = new ArrayList<ResolutionOption>();

    DatabaseHelper database;
    /**
     * Copied from the player by progressHandler while it plays, so it can lag the real position by
     * up to 200 ms; onResume seeks back to it and the error paths save and seek to it.
     */
    private int lastPosition 				= 0;                                             // 동영상이 중지한 시점 시간

    /**
     * Static and in milliseconds, so it keeps its value from one screen to the next; onCreate,
     * onLeftClick and onRightClick reset it from goyongControlTime, e.g. "30" minutes gives
     * 30*60*1000 = 1,800,000.
     */
    static int goyongLimitTime; 															 // 고용보험 제한 시간

    Context context;
    boolean progressSaveEnabled = true;
    /**
     * hideControlsHandler hides the controls only while this is true; pausePlayback and completion
     * clear it so the controls stay up, and resumePlayback and seekAndResume set it again.
     */
    boolean autoHideEnabled = true;
    /* media 변수 */
    LorralioMediaView mediaView;
    private MediaController mediaController;
    /**
     * Points at mediaView itself, which the MediaController uses as its player.
     */
    private MediaController.MediaPlayerControl playerControl;
    /**
     * Play/pause icon: pausePlayback runs startTransition, resumePlayback runs reverseTransition,
     * and resetTransition puts back the starting layer after a seek or a replay.
     */
    TransitionDrawable playPauseDrawable;

    /**
     * Also the second half of the database key, so the saved row depends on the exact address
     * string, local path or stream URL.
     */
    Uri   mediaUri;                                                                              // 동영상을 저장 및 시청위치설정해주기 위한 주소 Uri (파일경로 값이 저장 됨)

    /* 컨트롤러 변수 */
    private TextView pageTotalText;
    private TextView pageNowText;
    private TextView indicatorTotalTimeText; // 시크바 전체 시간
    private TextView indicatorRunTimeText; // 시크바 현재 시간
    private TextView totalTimeText; // 전체 시간
    private TextView currentTimeText; // 현재 동영상 시간
    ImageButton playButton; // 플레이/일시정지 버튼
    ImageButton nextButton; // 다음 버튼
    ImageButton viewModeSwapButton;

    /**
     * Its touch listener marks spinnerTouched so the next single tap does not toggle the controls.
     */
    ImageButton widgetButton;

    private SeekBar seekBar; // 동영상 시크바

    LinearLayout rightMenu; // 우측 메뉴
    FrameLayout topLayout; // 상단
    FrameLayout arrowLayout; // 닫기/열기
    FrameLayout bottomLayout; // 하단
    FrameLayout rootFrame; // 메인 프레임 레이아웃

    /* 화면 가운데 조절 컨트롤러 */
    private ImageView volumeIcon;
    private ImageView brightnessIcon;
    private TextView centerText; // 0~100 증가

    private LinearLayout centerItemLayout; // 아이템 레이아웃
    /**
     * Message 0 fades the center indicator; showCenterIndicator removes and reposts it, so the
     * fade starts 700 ms after the last gesture step.
     */
    private Handler centerHideHandler;

    // 동영상 일반 재생 오류
    private String localFilePath; // 파일 주소(로칼, 웹)

    /* 안드로이드 터치 변수 */
    private int viewWidth; // 동영상 화면 너비
    private GestureDetector gestureDetector;
    
    /******** HANLDER ********/
    public Handler hideControlsHandler;
    /**
     * First posted by startPlayback.
     */
    public Handler networkCheckHandler; // 10초에 한번씩 네트워크 상태 확인

    Main mainHelper;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the guide and download buttons are registered with this listener in onCreate; other ids
     * fall through without action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_guide:
                onGuideSub(v);
                break;
            case R.id.btn_downloadMgr:
                onDownloadSub(v);
                break;
        }
    }


    /**
     * Alpha is set back to 1 at once because hideCenterIndicator only fades the layout to alpha 0
     * and leaves it VISIBLE. value is the volume or brightness times 100, so 0..100 within the
     * usual ranges. Removing message 0 before reposting restarts the 700 ms delay, so the
     * indicator stays up during a continuous drag.
     */
    private void showCenterIndicator(int value, boolean isVolume) {
        centerItemLayout.animate().alpha(1.0f).setDuration(0);
        centerItemLayout.setVisibility(View.VISIBLE);
        if (isVolume == true) {
            volumeIcon.setVisibility(View.VISIBLE);
            brightnessIcon.setVisibility(View.GONE);
        } else {
            volumeIcon.setVisibility(View.GONE);
            brightnessIcon.setVisibility(View.VISIBLE);
        }
        centerText.setText(Integer.toString(value));
        centerHideHandler.removeMessages(0);
        centerHideHandler.sendEmptyMessageDelayed(0,700);
    }

    /**
     * Fades over 500 ms and leaves visibility untouched; showCenterIndicator relies on that by
     * only restoring alpha.
     */
    private void hideCenterIndicator() {
        centerItemLayout.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }

    /**
     * Builds the whole screen: window flags, buttons, handlers, spinners, seek bar, gestures, the
     * media address from the extras and the player listeners. It ends by opening the loading
     * dialog and scheduling startPlayback about one second later. With no extras it toasts and
     * finishes before any of the player setup.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edu_cont_view);
        context = this;
        // Keeps the screen on during playback; onCompletion clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String kospaceFlag = context.getPackageName();
        // For one specific package name the window is marked secure, which blocks screenshots and
        // display on non-secure screens.
        if ("com.multicampus.kspace.mhme".equals(kospaceFlag)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        findViewById(R.id.btn_guide).setOnClickListener(this);
        Button downloadBtn = findViewById(R.id.btn_downloadMgr);
        Button downloadBtnSh = findViewById(R.id.btn_downloadMgr_shadow);
        
        // In monitoring mode both download buttons are hidden and no click listener is attached to
        // them.
        if (LorralioApplication.isMonitoring ) { // 모니터링, 부서담당 학습일 경우
        	downloadBtn.setVisibility(View.GONE);
        	downloadBtnSh.setVisibility(View.GONE);
        } else {
        	downloadBtn.setVisibility(View.VISIBLE);
        	downloadBtnSh.setVisibility(View.VISIBLE);
        	downloadBtn.setOnClickListener( this );
        }

        // Opened here for playMovie's first lookup; saveProgress and the error paths reopen it
        // before writing and close it afterwards.
        database = new DatabaseHelper(this);
        database.open();

        mainHelper = new Main();

        // 고용보험
        if (isGoyong.equals("Y") && studyStatus.equals("ING")) {
            // Reached only when isGoyong is "Y" and studyStatus is "ING"; goyongControlTime must
            // parse as an integer here or parseInt throws.
            Log.e(tag, "mszIsGoyong is " + isGoyong);
            Log.e(tag, "mszIsGoyongControlTime is " + goyongControlTime);
            Log.e(tag, "mszIsGoyongControlMessage is " + goyongControlMessage);

            goyongLimitTime = Integer.parseInt(goyongControlTime)*60*1000;
            Log.e(tag, "mLimitGoyongTime is " + goyongLimitTime);
            // First tick after 100 ms, then goyongHandler reposts itself every second, subtracting
            // 1000 ms per tick.
            goyongHandler.sendEmptyMessageDelayed(0, 100);
        }

        /* 위젯 버튼 */
        widgetButton = findViewById(R.id.btn_widjet);
        // Returns false so the button still gets its normal click; the flag makes the next single
        // tap on the screen skip toggling the controls.
        widgetButton.setOnTouchListener(new View.OnTouchListener() {
            @Override // 버튼 눌림
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    spinnerTouched = true; // 스피너 터치를 하기 위해 사용
                }
                return false;
            }
        });


        /**
         * 하단 컨트롤러 object 초기화
         */
        viewModeSwapButton = findViewById(R.id.btnViewModeSwap);
        // The view-mode swap button is given a background but stays hidden on this screen.
        viewModeSwapButton.setBackgroundResource(R.drawable.btn_mp4); 
        viewModeSwapButton.setVisibility(View.GONE);
        
        playButton = findViewById(R.id.btnPlay);
        nextButton = findViewById(R.id.btnRight);
        Resources res = getResources();

        // Cross-fade is enabled so the two icon layers blend during the 200 ms play/pause
        // transitions instead of the first staying opaque.
        playPauseDrawable = (TransitionDrawable) res.getDrawable(R.drawable.pause_play);
        playPauseDrawable.setCrossFadeEnabled(true);
        playButton.setBackground(playPauseDrawable);
        nextButton.setImageResource(R.drawable.next_btn);
        rightMenu = findViewById(R.id.rightMenu); // 우측 메뉴
        topLayout = findViewById(R.id.top); // 상단
        arrowLayout = findViewById(R.id.arrow); // 닫기/열기
        bottomLayout = findViewById(R.id.bottom); // 하단
        rootFrame = findViewById(R.id.frameLayout1); // 메인 프레임 레이아웃

        /* 미리보기 시 버튼 숨김 */
        if (previewStudy) {
            ImageButton btnQuestion = findViewById(R.id.btn_question);
            ImageButton btnWidjet = findViewById(R.id.btn_widjet);
            btnQuestion.setVisibility(View.GONE);
            btnWidjet.setVisibility(View.GONE);
        }

        // Reads autoHideEnabled when the message arrives, not when it was posted, so a pause that
        // happens during the 5 s wait keeps the controls visible.
        hideControlsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (autoHideEnabled) hideControls();
            }
        };

        // Polls only while connected: the first failed check shows the error dialog and does not
        // post again, so polling stops for good on this screen.
        networkCheckHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(!isNetworkConnected()) {
                    showNetworkError();
                } else
                    networkCheckHandler.sendEmptyMessageDelayed(0, 10000);
            }
        };

        // onLeftClick and onRightClick set showControlsOnStart to true before moving, so the next
        // page opens with controls visible.
        if (showControlsOnStart) {
            showControls();
        } else {
            hideControls();
        }

        /**
         * 최상단 페이지, 과정명 초기화
         */
        pageTotalText = findViewById(R.id.tvPageTotal_new); // 03. 전체 페이지
        pageNowText = findViewById(R.id.tvPageNow_new); // 04. 현재 페이지

        /**
         * 컨트롤러 초기화
         */
        totalTimeText = findViewById(R.id.totalTime); // 06. 동영상 전체 시간
        currentTimeText = findViewById(R.id.currentTime); // 07. 동영상 현재 시간
        indicatorTotalTimeText = findViewById(R.id.tvIndicatorTimeTotal); // 06. 동영상 전체 시간
        indicatorRunTimeText = findViewById(R.id.tvIndicatorTimeRun); // 07. 동영상 현재 시간

        // Seeds the brightness gesture from savedBrightness so steps continue from the value left
        // by earlier screens.
        windowParams = getWindow().getAttributes();
        windowParams.screenBrightness = savedBrightness;

        /* 화면 중앙에 나오는 볼륨, 밝기 설정 */
        volumeIcon = findViewById(R.id.iv_volume_center);
        brightnessIcon = findViewById(R.id.iv_bright_center);
        centerText = findViewById(R.id.tv_center);
        centerItemLayout = findViewById(R.id.video_center_item);
        centerHideHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideCenterIndicator();
            }
        };

        // The same view is the playback target, the MediaController's player and the source of
        // volume and position.
        mediaView = findViewById(R.id.vvEduMovie);

        playerControl = mediaView;
        mediaController = new MediaController(this);
        mediaController.setAnchorView( findViewById(R.id.llViewMain) );
        mediaController.setMediaPlayer(playerControl);
        mediaController.setEnabled(true);

        //플레이어 화질,재생속도 설정
        resolutionSpinner  = findViewById(R.id.btn_res);
        // The four speed entries are added in the same order to speedOptions and to the label list
        // so spinner indices match.
        speedSpinner  = findViewById(R.id.btn_speed);
		 
        speedOptions.add(PlayerSettingValue.SpeedOption.DOUBLESPEED);
        speedOptions.add(PlayerSettingValue.SpeedOption.HIGHSPEED);
        speedOptions.add(PlayerSettingValue.SpeedOption.MIDSPEED);
        speedOptions.add(PlayerSettingValue.SpeedOption.LOWSPEED);

        ArrayList<String> speeditems = new ArrayList<String>();
        speeditems.add(PlayerSettingValue.SpeedOption.DOUBLESPEED.getLabel());
        speeditems.add(PlayerSettingValue.SpeedOption.HIGHSPEED.getLabel());
        speeditems.add(PlayerSettingValue.SpeedOption.MIDSPEED.getLabel());
        speeditems.add(PlayerSettingValue.SpeedOption.LOWSPEED.getLabel());

        ArrayAdapter<String> speedAdapter = new ArrayAdapter<String>(this, R.layout.speed_menu, speeditems);
        speedAdapter.setDropDownViewResource(R.layout.sprin_drop);
        speedSpinner.setAdapter(speedAdapter);
        // A speed change is applied by pausing, storing the new speed through ProperyUtil and
        // starting again. Every selection, including the one made by setSelection, clears
        // spinnerTouched and restarts the 5 s hide timer.
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                switch (speedOptions.get(index)) {
                    case LOWSPEED :
                        mediaView.pause();
                        ProperyUtil.setSpeed(SpeedOption.LOWSPEED.getSpeed());
                        mediaView.start();
                        break;

                    case MIDSPEED :
                        mediaView.pause();
                        ProperyUtil.setSpeed(SpeedOption.MIDSPEED.getSpeed());
                        mediaView.start();
                        break;

                    case HIGHSPEED :
                        mediaView.pause();
                        ProperyUtil.setSpeed(SpeedOption.HIGHSPEED.getSpeed());
                        mediaView.start();
                        break;

                    case DOUBLESPEED :
                        mediaView.pause();
                        ProperyUtil.setSpeed(SpeedOption.DOUBLESPEED.getSpeed());
                        mediaView.start();
                }

                spinnerTouched = false; // 스피너 터치를 하기 위해 사용
                hideControlsHandler.removeMessages(0);
                hideControlsHandler.sendEmptyMessageDelayed(0, 5000);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                onHideWidjet(null);
                spinnerTouched = false;
                hideControlsHandler.removeMessages(0);
                hideControlsHandler.sendEmptyMessageDelayed(0, 2000);
            }
        });

		//스피너 관련
		speedSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On ACTION_UP the hide timer is cancelled so the controls do not vanish while the
                // dropdown is open, and the event is passed to the spinner's own onTouchEvent to
                // open it; other actions return false and continue normally.
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_UP:
                    spinnerTouched = true; // 스피너 터치를 하기 위해 사용
                    hideControlsHandler.removeMessages(0);
                    return v.onTouchEvent(event);
                }
                return false;
            }
        });
        
        // 플레이어 재생속도 기본값 설정
        speedSpinner.setSelection(3);
        // Index 3 is LOWSPEED in the list above, and the speed is also set directly so it holds
        // before any selection callback. Below API 23 the spinner is hidden, since playback speed
        // control on MediaPlayer needs that level.
        ProperyUtil.setSpeed(SpeedOption.LOWSPEED.getSpeed());
        
        // SDK 23 미만에서는 기본속도만 사용
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // SDK level is less then 23
        	speedSpinner.setVisibility(View.GONE);
        }
        
        // Added low, mid, high, the same order as the labels, so
        // PlayerSettingValue.defaultResolution indexes both lists.
        resolutionOptions.add(ResolutionOption.LOWRESOLUTION);
        resolutionOptions.add(ResolutionOption.MIDRESOLUTION);
        resolutionOptions.add(ResolutionOption.HIGHRESOLUTION);

        ArrayList<String> resolutionitems = new ArrayList<String>();
        resolutionitems.add(ResolutionOption.LOWRESOLUTION.getLabel());
        resolutionitems.add(ResolutionOption.MIDRESOLUTION.getLabel());
        resolutionitems.add(ResolutionOption.HIGHRESOLUTION.getLabel());

        ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<String>(this, R.layout.speed_menu, resolutionitems);
        resolutionAdapter.setDropDownViewResource(R.layout.sprin_drop);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setSelection(PlayerSettingValue.defaultResolution);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                // Every option reaches the default branch, so a selection pauses, seeks back to
                // the position read before the pause and starts again; without a loaded URI only
                // the flags and the hide timer are reset.
                int currentPosition = mediaView.getCurrentPosition();
                if (mediaView.getmUri() != null) {
                    mediaView.pause();
                    mediaView.requestFocus();
                    switch (resolutionOptions.get(index)) {
                        default:
                            mediaView.seekTo(currentPosition);
                            mediaView.start();
                            break;
                    }
                }
                spinnerTouched = false; // 스피너 터치를 하기 위해 사용
                hideControlsHandler.removeMessages(0);
                hideControlsHandler.sendEmptyMessageDelayed(0, 5000);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                onHideWidjet(null);
                spinnerTouched = false;
                hideControlsHandler.removeMessages(0);
                hideControlsHandler.sendEmptyMessageDelayed(0, 2000);
            }
        });

		//스피너 관련
		resolutionSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_UP:
                    spinnerTouched = true; // 스피너 터치를 하기 위해 사용
                    hideControlsHandler.removeMessages(0);
                    return v.onTouchEvent(event);
                }
                return false;
            }
        });

        /**
         * 시크바 설정
         */
        seekBar = findViewById(R.id.seekBar);
        // Drags are applied only when released, through seekAndResume in onStopTrackingTouch.
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // 시크바 고정 과정은 재생속도 변경과 시크바 조작을 제한한다.
        if(seekbarHold && !seekbarUnlocked) {
            // onCompletion turns the seek bar back on when seekbarHold is set, so the lock lasts
            // until the first full viewing.
            speedSpinner.setVisibility(View.GONE);
            seekBar.setClickable(false);
            seekBar.setEnabled(false);
        }

        /* 화면 터치 제스처 설정 */
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            /* 싱글 터치일 경우 화면의 하단/상단 보이게, 보이는 상태일 경우에는 안보이게 */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                    // A tap following a spinner or widget touch is absorbed; the flag is cleared
                    // only while the menu is open or the speed spinner is shown. An open side menu
                    // is closed with a fresh 5 s timer. Otherwise the controls toggle, except that
                    // one tap is swallowed after pausePlayback set suppressNextTap.
                    if (spinnerTouched) {
                        if (menuOpened || speedSpinner.isShown()) {
                            spinnerTouched = false; // 스피너 터치를 하기 위해 사용
                            hideControlsHandler.removeMessages(0);
                        }
                    } else if (rightMenu.getVisibility() == View.VISIBLE) {
                        onHideWidjet(null);
                        hideControlsHandler.removeMessages(0);
                        hideControlsHandler.sendEmptyMessageDelayed(0, 5000);
                    } else {
                        if (suppressNextTap) { suppressNextTap = false; }
                        else toggleControls();
                    }

                return super.onSingleTapConfirmed(e);
            }

            /* 더블 터치 */
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }

            /* 스크롤 */
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // Brightness and volume drags work only while the bottom controls are hidden;
                // returning true consumes the move so dispatchTouchEvent keeps it from the views
                // below.
                if (bottomLayout.getVisibility() != View.VISIBLE) {
                    if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                        viewWidth = mediaView.getWidth(); // 동영상 화면
                        // Only mostly vertical drags count. A horizontal movement at or above
                        // scrollThreshold is ignored as sideways shake.
                        if(Math.abs(distanceX) < scrollThreshold) { // 동영상 화면의 좌우 흔들림
                            // distanceY is the previous y minus the current y, so a positive value
                            // means the finger moved up; each move event over 3 px changes volume
                            // by 0.01, shown as that value times 100 truncated to an int.
                            if (viewWidth / 2 < e2.getX()) {
                                if (distanceY > 3) { // 위로 올릴 경우
                                    float volume = mediaView.getVolume() + 0.01f;
                                    int value = (int) (volume * 100);
                                    showCenterIndicator( value, true );
                                    mediaView.setVolume( volume );
                                } else if (distanceY < -3) { // 아래로 내릴 경우
                                    float volume = mediaView.getVolume() - 0.01f;
                                    int value = (int) (volume * 100);
                                    showCenterIndicator( value, true );
                                    mediaView.setVolume( volume );
                                }
                            } else {

                                if (distanceY > 3) { // 위로 올릴 경우
                                	// Brightness is changed in steps of 0.01 and kept between
                                	// about 0.00 and 1.00. The value is also copied to savedBrightness
                                	// so it carries over to later screens.
                                	if (windowParams.screenBrightness > 0.99f) {
                                		
                                	} else {
                                        windowParams.screenBrightness += 0.01f;
                                        savedBrightness = windowParams.screenBrightness;
                                        getWindow().setAttributes(windowParams);
                                		showCenterIndicator( (int)(windowParams.screenBrightness * 100), false );
                                	}
                                } else if (distanceY < -3) { // 아래로 내릴 경우
                                	if( windowParams.screenBrightness < 0.01f ) {
                                	} else {
                                        windowParams.screenBrightness -= 0.01f;
                                        savedBrightness = windowParams.screenBrightness;
                                        getWindow().setAttributes(windowParams);
                                        showCenterIndicator( (int)(windowParams.screenBrightness * 100), false );
                                	}
                                }
                            }
                        }
                        // Every move event is consumed, including ones too small or too sideways
                        // to change anything.
                        return true;
                    }
                }
                return false;
            }
        });

        /**
         * 과정정보 읽기
         */
        Intent intent = getIntent();
        // jsonItem must hold a JSON object with a "mainFile" string; the remaining extras locate
        // the page.
        Bundle bundle = intent.getExtras();
        // With no extras the screen shows its toast and closes below, before any source is set.
        String mszJsonItem              = bundle == null ? "" : bundle.getString("jsonItem");

        if (bundle != null) {
            subjCode               = bundle.getString("subjCode");
            objectNo                = bundle.getInt("objectNo");
            pageNo                  = bundle.getInt("pageNo");
            // Element 0 goes to the total-pages text and element 1 to the current-page text.
            int[] totalPages		= getPageInfo( objectNo, pageNo );
            pageTotalText.setText( totalPages[0] + "" );
            pageNowText.setText( totalPages[1] + "" );
        } else {
            Toast.makeText(this, "과정정보가 없습니다.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // On a JSONException the address and ContentLoadTask are skipped, but the listeners,
        // loading dialog and startPlayback below still run with an empty mszMainFile.
        JSONObject jo = null;
        String file = null;
        try {
            jo 				= new JSONObject( mszJsonItem );
            file 			= jo.getString("mainFile");

            // Priority: a direct file URL first, then a mainFile that is already an absolute
            // http(s) address, then a path on the content server.
            if( useDirectFile ) {
            	mszMainFile = directFileUrl;
            }
            else if( file.contains("http://") || file.contains("https://")) {
            	mszMainFile = file;
            }
            else {
                String mszServer = contentServerUrl;

                if (contentServerUrl.contains("rtsp://")) {
                        String mszTempFile = file;
                        mszTempFile = mszTempFile.replace(".mp4", ".smil");
                        mszServer = mszServer.replace("rtsp", "http");
                        mszServer = mszServer.replace("mp4", "smil");
                        mszMainFile = mszServer+mszTempFile+"/playlist.m3u8";
                } else {
                    // Plain concatenation with no separator added, so the server URL must end with
                    // "/" or the file must start with one.
                    mszMainFile = contentServerUrl + file;
                }
            }

            Log.e(tag, "[mszMainFile]==========================" + mszMainFile);
            
        	titleText = findViewById(R.id.txtTitle);
        	indicatorTitleText = findViewById(R.id.txtIndicatorTitle);
        	indicatorObjectText = findViewById(R.id.txtIndicatorObject);

            // 화면 투입시 과정명 및 객체명 텍스트 View 표시
            new Handler() {
                // Runs ContentLoadTask 500 ms after onCreate, on the main thread's Handler.
                public void handleMessage(Message msg) {
                    new ContentLoadTask().execute();
                }
            }.sendEmptyMessageDelayed(0, 500);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        /* 동영상 재생에 문제가 있을 경우 error list */
        mediaView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Both server-side branches save the last polled lastPosition and duration instead of
            // reading the player, then show a dialog that can only be closed by going home. An IO
            // error instead reloads the video from localFilePath and continues where it stopped.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("player", "setOnErrorListener " + what + "/" + extra);
                // A server death comes as what, a time-out as extra (a server death in extra is
                // handled too); any other code falls through and is still reported as handled by
                // returning true.
                switch (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? what : extra) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED: 
                        progressSaveEnabled = false;
                        try {
                    	database.open();
                        } catch(Exception e) {}
                		if (!Main.isPreview) {
                        	
                        	// A saved position never moves backwards: a new row is inserted the
                        	// first time, and an existing row is updated only when currentPosition
                        	// is greater, e.g. stored 120000 and current 90000 leaves the row as
                        	// it is.
                        	int currentPosition = lastPosition;
                        	int fileLength = duration;
                        	int complete = 0;
                        	
                        	// A page counts as complete (1) only when the saved position has
                        	// reached the full length. While nothing was cached yet (length 0), it
                        	// is not complete.
                        	if (fileLength > 0 && currentPosition >= fileLength) {
                        		complete = 1;
                        	} else {
                        		complete = 0;
                        	}
                        	
                    		int times = database.countMovie(subjCode+":"+mediaUri);
                    		if (times == 0) {
                    			database.insertMovie(subjCode+":"+mediaUri, ""+fileLength, ""+currentPosition, ""+complete );
                        	} else {
                        		Cursor cursor = database.fetchMovie(subjCode+":"+mediaUri);
                        		final long rowIdx = cursor.getLong( cursor.getColumnIndexOrThrow( "id" )); 
                        		final String m_movie_replay_time_all = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_time_all"));
                        		final String m_movie_replay_time_num = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_time_num"));
                        		final String m_movie_replay_complete = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_complete" ));

                        		int saveTime = Integer.parseInt(m_movie_replay_time_num);
                        		if (currentPosition > saveTime) {
                        			database.updateMovie(rowIdx, subjCode+":"+mediaUri, ""+fileLength, ""+currentPosition, ""+complete );
                        		}
                        		cursor.close();
                        	}
                		}
                		database.close();
                        // Not cancelable, so the only way out is the confirm button, which calls
                        // onHome.
                        new AlertDialog.Builder( EduContView10.this )
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle("알림")
                        .setMessage("일시적으로 서버가 불안정하여 학습을 진행할 수 었습니다.\n잠시 후 다시 실행해 주세요.\n")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	onHome( null );
                            }
                        })
                        .setCancelable( false )
                        .show();
                        break;
                    // Same save-and-alert steps as the server-died branch.
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT: 
                		progressSaveEnabled = false;
                        try {
                    	database.open();
                        } catch(Exception e) {}
                		if (!Main.isPreview) {
                        	
                        	int currentPosition = lastPosition;
                        	int fileLength = duration;
                        	int complete = 0;
                        	
                        	if (fileLength > 0 && currentPosition >= fileLength) {
                        		complete = 1;
                        	} else {
                        		complete = 0;
                        	}
                        	
                    		int times = database.countMovie(subjCode+":"+mediaUri);
                    		if (times == 0) {
                    			database.insertMovie(subjCode+":"+mediaUri, ""+fileLength, ""+currentPosition, ""+complete );
                        	} else {
                        		Cursor cursor = database.fetchMovie(subjCode+":"+mediaUri);
                        		final long rowIdx = cursor.getLong( cursor.getColumnIndexOrThrow( "id" )); 
                        		final String m_movie_replay_time_all = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_time_all"));
                        		final String m_movie_replay_time_num = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_time_num"));
                        		final String m_movie_replay_complete = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_complete" ));

                        		int saveTime = Integer.parseInt(m_movie_replay_time_num);
                        		if (currentPosition > saveTime) {
                        			database.updateMovie(rowIdx, subjCode+":"+mediaUri, ""+fileLength, ""+currentPosition, ""+complete );
                        		}
                        		cursor.close();
                        	}
                		}
                		database.close();
                        new AlertDialog.Builder( EduContView10.this )
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle("알림")
                        .setMessage("일시적으로 서버가 불안정하여 학습을 진행할 수 었습니다.\n잠시 후 다시 실행해 주세요.\n")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	onHome( null );
                            }
                        })
                        .setCancelable( false )
                        .show();
                        break;
                    // playbackActive is set true before the progress message is posted, because
                    // progressHandler exits at once while it is false.
                    case MediaPlayer.MEDIA_ERROR_IO:
                    	mediaUri = Uri.parse( localFilePath );
    		            mediaView.setVideoURI(mediaUri);
    		            mediaView.requestFocus();
    		            
    		            mediaView.seekTo(lastPosition); // 시청한 부분부터.
                        mediaView.start();
                        
                        playbackActive = true;
                        progressHandler.sendEmptyMessageDelayed(0, 200);
                        
                        break;
                }
                return true;
            }
        });

        /* 동영상 준비 완료 시 시크바 및 시간 표시 설정 */
        mediaView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// videoDuration is in milliseconds and so is the seek bar's range, so positions from
			// getCurrentPosition map onto it directly. formatTime takes seconds, e.g. 754000 ms
			// gives 754 s and "12:34".
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoDuration = mp.getDuration();
                seekBar.setMax(videoDuration);
                seekBar.setProgress(0);

                String totalTime = formatTime(videoDuration/1000);
                indicatorTotalTimeText.setText(totalTime);
                indicatorRunTimeText.setText("00:00");
                totalTimeText.setText(" / " + totalTime);
                currentTimeText.setText("00:00");
			}
		});
        /* 동영상 재생 완료 후 이벤트 */
        mediaView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// Marks the page finished: autoHideEnabled off and replayPending on so the next play
			// restores the play/pause icon in place of the replay image. With seekbarHold the seek
			// bar is freed and completedOnce lifts the checks in the seek bar listener and
			// goToNext. The controls are shown with no hide timer, and any pending hide is
			// removed.
			@Override
			public void onCompletion(MediaPlayer mp) {
                // 화면 켜짐 유지 해제
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                autoHideEnabled = false;
                replayPending = true;

				playButton.setBackground(getResources().getDrawable(R.drawable.replay));
				nextButton.setVisibility(View.VISIBLE);
                playbackActive = false;

				if (seekbarHold) {
                    seekBar.setClickable(true);
                    seekBar.setEnabled(true);
                    completedOnce = true; // 더이상 재생 빈도 제한 없음
                }

                // 전체 시간으로 표시
                String totalTime = formatTime(videoDuration/1000);
                // The end state is drawn from videoDuration, since progressHandler stops updating
                // once the player is no longer playing.
                indicatorRunTimeText.setText(totalTime);
                currentTimeText.setText(totalTime);
                seekBar.setProgress(videoDuration);

                showControlsNoTimeout();
                hideControlsHandler.removeMessages(0);
			}
		});

        // Indeterminate and cancelable, so back can close it; otherwise loadingHandler closes it
        // once playback runs.
        progressDialog = ProgressDialog.show( context, null, loadingMessage, true, true);
        loadingDialogShown = true;
        
        // Only onFinish matters: startPlayback runs once, about one second after onCreate.
        new CountDownTimer(1000, 1000) {
            public void onFinish() {
            	startPlayback();
            }

            public void onTick(long millisUntilFinished) {}
        }.start();


        // The streaming toast appears on the first page of a new subject or of a new lessonNo; the
        // static last subject and lesson keep it from repeating within one lesson.
        if(!subjCode.equals(LorralioApplication.lastSubjCode)){
        	Toast.makeText(getApplicationContext(), "스트리밍 강의입니다", Toast.LENGTH_SHORT).show();
	    	LorralioApplication.lastSubjCode = subjCode;
	    	LorralioApplication.lastLessonNo = lessonNo;
        }else{
	    	if(lessonNo != LorralioApplication.lastLessonNo){
	    		Toast.makeText(getApplicationContext(), "스트리밍 강의입니다", Toast.LENGTH_SHORT).show();
	    		LorralioApplication.lastLessonNo = lessonNo;
	    	}
        }

        // goToPrevious and goToNext call setMonitoring(false) before moving.
        if(LorralioApplication.isMonitoring ){	// 부서담당,모니터링인 경우 다운로드하지 않음
        	setMonitoring(true);
        }
	}


    /**
     * Pauses first, then shows a non-cancelable dialog whose only button calls
     * closeByNetworkError; nothing is shown while the activity is finishing.
     */
    public void showNetworkError() {
        pausePlayback();

        if (isFinishing() == true) {
        } else {
            new AlertDialog.Builder( this )
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle("알림")
                .setMessage("네트워크가 끊어 졌습니다.\n네트워크 상태 확인 하시고 다시 실행해 주세요.\n")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                       	closeByNetworkError();
                    }
                })
                .setCancelable( false )    // <-- 취소도 못하게 함
                .show();
        }
    }

    /**
     * Starts the loading and network polls before choosing a source. A playType other than
     * "download" or "streaming" starts nothing, and the loading poll ends at its first tick
     * because playbackActive is still false.
     */
    public void startPlayback() {
        loadingHandler.sendEmptyMessageDelayed( 0, 200 );
        networkCheckHandler.sendEmptyMessageDelayed(0, 10000);

        localFilePath = mszMainFile; 

        if (playType.equals("download")) { // 다운로드로 실행

            String[] arrFileUrl = mszMainFile.split("/");
            String tmpSaveFileName = arrFileUrl[arrFileUrl.length-1];
            String szTempFileName = downloadPrefix + "_" + downloadSeq + "_" + tmpSaveFileName;
            localFilePath = ((LorralioApplication)getApplication()).downloadPath + "/" + szTempFileName;

            File downloadfile = new File(localFilePath);
            // Without the downloaded file the stream is played instead, and the name becomes
            // "dumy.mp4" so the mp4 check below still passes.
            if (!downloadfile.exists()) { // 파일없으면
                localFilePath = mszMainFile;
                tmpSaveFileName = "dumy.mp4";
            }
            // Only an mp4 extension is played; any other closes the screen after a toast.
            String fileExt = FileExtensionUtil.getExtension(tmpSaveFileName.toLowerCase());
            if ("mp4".equals(fileExt)) {
                playMovie( localFilePath );
            } else {
                Toast.makeText(context, "지원하지 않는 확장자입니다.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (playType.equals("streaming")) { // 스트리밍
            // The streaming address is checked through FileCheckUtil before playing; on failure
            // the alert's button finishes the activity.
            if (!FileCheckUtil.exists(localFilePath)) {
                    showAlert("파일을 찾을 수 없습니다.\n지속적으로 학습이 불가할 경우 고객센터에 문의바랍니다.", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton){
                            finish();
                        }
                    });
                 return;
            } else {
                playMovie( localFilePath );
            }
        }
    }

    /**
     * Resumes from the database: no row starts from 0, a row whose saved time is at or past its
     * stored length restarts from 0, and any other row seeks to the saved time, e.g. 300000 of
     * 300000 restarts while 120000 of 300000 seeks to 120000. Preview always starts from 0.
     */
    private void playMovie(String path) {
        Log.e(tag, path + " Movie play.");
        
        try{
            mediaUri = Uri.parse(path);
            mediaView.setVideoURI(mediaUri);        	
            mediaView.requestFocus();

            /* 시청 여부, 시청 위치를 불러와서 해당 부분 부터 시청하게 한다. */
        	if (Main.isPreview == false) { 

            	int times = database.countMovie(subjCode+":"+mediaUri);
            	if (times == 0) {
            		mediaView.start();
            	} else {
            		Cursor cursor = database.fetchMovie(subjCode+":"+mediaUri);
            		final String m_movie_replay_time_num = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_time_num"));
            		final String m_movie_replay_time_all = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_time_all"));

                    int saveTime = Integer .parseInt(m_movie_replay_time_num);
                    int fileLength = Integer .parseInt(m_movie_replay_time_all);
                    cursor.close();
                    
                    if (saveTime >= fileLength) {
                        mediaView.seekTo(0);
                        mediaView.start();            	
                    } else {
                        mediaView.seekTo(saveTime); 
                        mediaView.start(); 
                    }
            	}
            } else { // 미리보기
                mediaView.start();             	
            }

            // Set before posting the first progress tick, which otherwise would exit at once.
            playbackActive = true;
            progressHandler.sendEmptyMessageDelayed(0, 200);
        } catch(Exception e) {
            // Any exception, including a stored value that does not parse, leaves playback off and
            // closes the loading dialog.
            playbackActive = false;
            Toast.makeText(context, "동영상을 재생할 수 없습니다.", Toast.LENGTH_LONG).show();
            
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch ( IllegalArgumentException e1 ) {}
            }
        }
    	// Cleared whether or not playback started.
    	movieLoading = false;
    }

    /**
     * Uses the player's own isPlaying state, not playbackActive, to pick pause or resume.
     */
    public void onPlayClick(View v) { // 하단 재생 버튼
        if (mediaView.isPlaying() == true) {
            pausePlayback();
        } else {
            resumePlayback();
        }

        nextButton.setVisibility(View.GONE);
    }

	/* seekBar 마우스 드래그시에 재생위치를 지정하기 위해 사용하는 변수 */
    boolean seeking = false;
    /**
     * Set in onCompletion only when seekbarHold is on; lifts the seek lock for the rest of this
     * screen.
     */
    boolean completedOnce = false; // 재생 완료 여부
    /**
     * Milliseconds, from onPrepared; also the seek bar's max.
     */
    int videoDuration = 0; // 시크바 최대값저장변수

    /**
     * Pause, seek and start, then restart the progress loop and the hide timer. The icon is reset
     * to its starting layer because the prior state may be paused or replay. Used by the seek bar
     * release and onResume.
     */
    private void seekAndResume(int value) {
        mediaView.pause();
        mediaView.seekTo(value);
        mediaView.start();
        playbackActive = true;
        autoHideEnabled = true;
        progressHandler.sendEmptyMessageDelayed( 0, 200 );
        playPauseDrawable.resetTransition();
        playButton.setBackground( playPauseDrawable );
        nextButton.setVisibility(View.GONE);

        hideControlsHandler.removeMessages(0);
        hideControlsHandler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * Dragging is ignored while seekbarHold is on, the page has not been completed and
     * seekbarUnlocked is false; then only the thumb size changes.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the hide timer so the controls stay up during the drag; seekAndResume restarts
            // it on release.
            hideControlsHandler.removeMessages(0);
            if (seekbarHold && !completedOnce && !seekbarUnlocked) {
                Log.i(tag, "mszSeekbarHold " + seekbarHold);
            } else {
                seeking = true;
            }

            /* 재생 버튼 잡았을경우 커지게 */
            Resources res = getResources();
            // The thumb is enlarged to 1.5 times the control_icon bitmap while dragging, e.g.
            // 40x40 becomes 60x60.
            Bitmap bitmap = ((BitmapDrawable)res.getDrawable(R.drawable.control_icon)).getBitmap(); // 스케일링될 비트맵 이미지
            int trans_h = (int) (bitmap.getHeight() * 1.5);
            int trans_w = (int) (bitmap.getWidth() * 1.5);
            Bitmap trans_bmp = Bitmap.createScaledBitmap(bitmap, trans_w, trans_h, true);

            Drawable thumb_dr = new BitmapDrawable(res, trans_bmp);
            thumb_dr.setBounds(0, 0, thumb_dr.getIntrinsicWidth(), thumb_dr.getIntrinsicHeight());
            seekBar.setThumb(thumb_dr);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the thumb is rebuilt at the bitmap's own size, which undoes the 1.5x
            // enlargement.
            if (seekbarHold && !completedOnce && !seekbarUnlocked) {
                Log.i(tag, "mszSeekbarHold " + seekbarHold);
            } else {
                seeking = false;
                int seekPosition = seekBar.getProgress();
                seekAndResume(seekPosition);
            }

            /* 재생 버튼 놓았을경우 원래 크기로 설정 */
            Resources res = getResources();
            Bitmap bitmap = ((BitmapDrawable)res.getDrawable(R.drawable.control_icon)).getBitmap(); // 스케일링될 비트맵 이미지
            int trans_h = bitmap.getHeight();
            int trans_w = bitmap.getWidth();
            Bitmap trans_bmp = Bitmap.createScaledBitmap(bitmap, trans_w, trans_h, true);

            Drawable thumb_dr = new BitmapDrawable(res, trans_bmp);
            thumb_dr.setBounds(0, 0, thumb_dr.getIntrinsicWidth(), thumb_dr.getIntrinsicHeight());
            seekBar.setThumb(thumb_dr);
        }
    };

    /**
     * Reposts itself every 200 ms until mediaView is null or playbackActive is false. While active
     * but not playing, it keeps ticking without touching the UI or lastPosition.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mediaView == null || playbackActive == false) {
                return;		
            }

        	int position = 0;
        	boolean isPlaying = false;
        	
        	if (mediaView.isPlaying()) {
        		isPlaying = true;
        	}
        	
            if (isPlaying == true) { // 동영상 재생 중일 때
                position = mediaView.getCurrentPosition();
                seekBar.setProgress(position);
                lastPosition = position;
                duration = mediaView.getDuration();

                String position_s = formatTime(position/1000);
                currentTimeText.setText(position_s);
                indicatorRunTimeText.setText(position_s);
            }

            progressHandler.sendEmptyMessageDelayed( 0, 200 );
        }
    };

    /**
     * Polls every 200 ms and closes the dialog once the player reports playing, which sets
     * loadingDialogShown false and ends the loop on the next tick.
     */
    Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if ((progressDialog == null) || (mediaView == null) || (playbackActive == false) || (loadingDialogShown == false)) {
                return ;
            }

            if (mediaView.isPlaying() && progressDialog != null) {
                progressDialog.dismiss();
                loadingDialogShown = false;
            }

            loadingHandler.sendEmptyMessageDelayed(0, 200);
        }
    };

    /**
     * Each tick subtracts 1000 ms. With 1,800,000 ms left the limit is reached after 1800 ticks,
     * about 30 minutes of this screen. Then GoyongEndTask runs, goyongFinished is set, and the
     * dialog's button calls goToNext.
     */
    Handler goyongHandler = new Handler() { // 고용보험 handler
        @Override
        public void handleMessage(Message msg) {
            goyongLimitTime = goyongLimitTime-1000;
            if (goyongLimitTime > 0) { 
            	// Once navigating is set by a page move or onDestroy, the next tick is
            	// not scheduled. The countdown then stops on this screen, while the static
            	// goyongLimitTime keeps its value.
            	if (!navigating) {
                    goyongHandler.sendEmptyMessageDelayed(0, 1000);
            	}
            } else {
            	new GoyongEndTask().execute();
            	goyongFinished = true;
            	new AlertDialog.Builder( EduContView10.this )
                .setTitle("알림")
                .setMessage(Html.fromHtml(goyongControlMessage))
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	goToNext();
                    }
                })
                .show();
            }
        }
    };

    /**
     * Example: 3725 s gives h 1, m 2, s 5 and "01:02:05"; 125 s gives h 0 and "02:05". (seconds %
     * 3600) % 60 equals seconds % 60.
     */
    private String formatTime(int seconds) { // 초를 --:--:-- 형식으로 포멧팅 해줌
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = (seconds % 3600) % 60;
        NumberFormat formatter = new DecimalFormat("00");
        if (h > 0) {
            return formatter.format(h) + ":" + formatter.format(m) + ":" + formatter.format(s);
        }
        return formatter.format(m) + ":" + formatter.format(s);
    }
    
	/**
	 * Opens the side menu using the four layouts found in onCreate.
	 */
	public void onShowWidjet(View v) {
        showWidget(v, rightMenu, topLayout, arrowLayout, bottomLayout);
	}

	public void onHideWidjet(View v) {
        hideWidget(v, rightMenu, topLayout, arrowLayout, bottomLayout);
	}

	/**
	 * The side menu is closed first; topLayout's visibility then decides whether to hide or show
	 * the rest.
	 */
	public void toggleControls() {	
        if (rightMenu.getVisibility() == View.VISIBLE) {
            rightMenu.setVisibility(View.GONE);
        }
	    if (topLayout.getVisibility() == View.VISIBLE) {
			 hideControls();
		} else {
			 showControls();
		}
	}

    /**
     * Each fade-out runs only if that layout was visible, so a repeated call replays no animation.
     * The overlay background is made fully transparent.
     */
    public void hideControls() {
		if (bottomLayout.getVisibility() == View.VISIBLE) {
			Animation slideUp = AnimationUtils.loadAnimation( this, R.anim.bottom_fade_out );
			bottomLayout.startAnimation(slideUp);
		}
        bottomLayout.setVisibility(View.GONE);

        if (topLayout.getVisibility() == View.VISIBLE) {
            Animation slideUp = AnimationUtils.loadAnimation( this, R.anim.top_fade_out );
            topLayout.startAnimation(slideUp);
        }
        topLayout.setVisibility(View.GONE);

        arrowLayout.setVisibility(View.GONE); // hideIcon

        rightMenu.setVisibility(View.GONE);

        rootFrame.setBackgroundColor( Color.parseColor("#00000000"));
    }

	/**
	 * Animates on every call even if already visible. The overlay is tinted black at alpha 0x26,
	 * about 15 percent, and a 5 s hide is scheduled.
	 */
	public void showControls() {
        Animation slideUp = AnimationUtils.loadAnimation( this, R.anim.top_fade_in );
        topLayout.startAnimation(slideUp);
        topLayout.setVisibility(View.VISIBLE);


        arrowLayout.setVisibility(View.VISIBLE);

		slideUp = AnimationUtils.loadAnimation( this, R.anim.bottom_fade_in );
		bottomLayout.startAnimation(slideUp);  
        bottomLayout.setVisibility(View.VISIBLE);

        rootFrame.setBackgroundColor( Color.parseColor("#26000000"));
        hideControlsHandler.removeMessages(0);
        hideControlsHandler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * Same as showControls but with no hide timer, so the controls stay up after completion.
     */
    public void showControlsNoTimeout() {
        Animation slideUp = AnimationUtils.loadAnimation( this, R.anim.top_fade_in );
        topLayout.startAnimation(slideUp);
        topLayout.setVisibility(View.VISIBLE);

        arrowLayout.setVisibility(View.VISIBLE);

        slideUp = AnimationUtils.loadAnimation( this, R.anim.bottom_fade_in );
        bottomLayout.startAnimation(slideUp);
        bottomLayout.setVisibility(View.VISIBLE);

        rootFrame.setBackgroundColor( Color.parseColor("#26000000"));
    }
   

	/**
	 * findPage returns [object, page]; getting back the current page means there is no earlier
	 * one, which only shows the closing dialog while previewing and otherwise does nothing.
	 */
	public void goToPrevious() {
		int[] arrPrev = findPage( -1, objectNo, pageNo );
		int objectID = arrPrev[0];
		int pageID = arrPrev[1];
		// 미리보기 종료.
		if ((objectNo == objectID) && (pageNo == pageID)) {
			if( previewing ) {
                String msg = "학습 미리보기를 종료합니다.";
                if (previewStudy) { // 미리보기 시
                    msg = "학습을 종료합니다.";
                }
                new AlertDialog.Builder( this )
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle("알림")
                    .setMessage(msg)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (previewStudy) { // 미리보기 시
                                previewStudy = false;
                                previewStudyEnded = true;
                            }
                            previewing = false;
                            finish();
                        }
                    })
                    .show();
            
			}
		} else {
			// Polling and the insurance countdown are stopped before movePage, so the handlers
			// no longer touch this page while the next one loads.
			playbackActive = false;
			navigating = true;
			if(LorralioApplication.isMonitoring ){	// 부서담당,모니터링인 경우 다운로드하지 않음
            	setMonitoring(false);
            }
			movePage(objectID, pageID);
		}
	}

    /**
     * saveProgress runs before the move so the position of this page is written while mediaView
     * still holds it.
     */
    public void onLeftClick(View v) {
    	if (goyongControlTime.length() > 0) { // 동영상 제한 시간
    		goyongLimitTime = Integer.parseInt(goyongControlTime)*60*1000;
    	}
        // The timer reset happens before the canMovePage check, so it applies even when the move
        // is refused. The countdown stops only when the page really moves (navigating).
        if( !canMovePage() )      return;

		saveProgress();
		
        showControlsOnStart = true;
        goToPrevious();
    }
    
    /**
     * Set by page moves and onDestroy; goyongHandler stops posting once it is true.
     */
    boolean navigating = false;
    public void goToNext() {
    	// The seek lock also blocks going forward until the page has been completed or unlocked.
    	if ((seekbarHold && !completedOnce && !seekbarUnlocked)) {
            new AlertDialog.Builder( this )
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("알림")
            .setMessage("학습시간제어가 있는 과정입니다.\n해당 페이지 모두 학습 후 다음(NEXT)버튼을 눌러주세요.")
            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {  }
            })
            .show();
    	} else {
        	// As in goToPrevious, getting back the current page means the end; the completion
        	// dialog appears only while previewing.
        	int[] arrNext = findPage( 1, objectNo, pageNo );
        	int objectID = arrNext[0];
        	int pageID = arrNext[1];
        	// 미리보기 종료.
        	if ((objectNo == objectID) && (pageNo == pageID)) { 
        		if( previewing ) {
        			new AlertDialog.Builder( this )
        			.setIcon(R.drawable.alert_dialog_icon)
        			.setTitle("알림")
        			.setMessage("학습 미리보기를 완료하였습니다.")
        			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
        				public void onClick( DialogInterface dialog, int which ) {
        					previewing = false;
        					finish();
        				}
        			})
        			.show();
        		}
            } else if( eduNextStudyPoint ) {
            	// With eduNextStudyPoint set the move is skipped and only logged.
            	Log.e( tag, "b_eduNextStudyPoint " + eduNextStudyPoint );
        	} else {
				playbackActive = false;
				navigating = true;
				
				if(LorralioApplication.isMonitoring ){	// 부서담당,모니터링인 경우 다운로드하지 않음
		            setMonitoring(false);
		        }
				movePage(objectID, pageID);
			}
    	}

    }
    
    /**
     * Mirror of onLeftClick: reset the timer, check canMovePage, save, then go forward.
     */
    public void onRightClick(View v) {
    	if (goyongControlTime.length() > 0) { // 동영상 제한 시간
    		goyongLimitTime = Integer.parseInt(goyongControlTime)*60*1000;
    	}
        if( !canMovePage() )      return;

		saveProgress();
		
        showControlsOnStart = true;
        goToNext();
    }

	/**
	 * Every touch goes to the gesture detector first; when it reports the event handled, the child
	 * views never receive it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        if(gestureDetector.onTouchEvent(ev)){
        	return true;
        } else {
        	return super.dispatchTouchEvent(ev);        	
        } 
	}

	/**
	 * Stops the polls: navigating ends the insurance countdown, and the progress, loading and
	 * network handlers lose their pending messages.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		playbackActive = false; 
		loadingDialogShown = false;
		
		navigating = true;

        // 핸들러 종료.
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (loadingHandler != null) {
            loadingHandler.removeCallbacksAndMessages(null);
        }
        if (networkCheckHandler != null) {
            networkCheckHandler.removeCallbacksAndMessages(null);
        }
        
        if( (progressDialog != null) && progressDialog.isShowing() )	progressDialog.dismiss();
	}
	
	/**
	 * Playback restarts from lastPosition on return even if it was paused before leaving; with no
	 * position polled yet nothing happens here.
	 */
	@Override
	public void onResume() {
        super.onResume();
        
        if((mediaView!=null) && (lastPosition > 0)) { 
	        seekAndResume(lastPosition); // 중지 후 다시 시작시 마지막 위치부터 재생
		}
	}


	/**
	 * Progress is saved before super.onPause while the player still reports its position.
	 */
	@Override
	public void onPause() {
		saveProgress();
		super.onPause();
	}
	
	/**
	 * Reads the live player position, unlike the error paths. The row is inserted on first save
	 * and later updated only when the position increased, so a rewind is never saved. The database
	 * is closed at the end.
	 */
	public void saveProgress() {
		progressSaveEnabled = false;
		try {
          	database.open();
        } catch(Exception e) { }
		if (Main.isPreview == false) {
        	
        	int currentPosition = mediaView.getCurrentPosition();
        	
        	// getDuration is unknown (-1) before preparation; a page is then not complete.
        	int fileLength = mediaView.getDuration();
        	int complete = 0;
        	
        	if (fileLength > 0 && currentPosition >= fileLength) {
        		complete = 1;
        	} else {
        		complete = 0;
        	}
        	
    		int times = database.countMovie(subjCode+":"+mediaUri);
    		if (times == 0) {
    			database.insertMovie(subjCode+":"+mediaUri, ""+fileLength, ""+currentPosition, ""+complete );
        	} else {
        		Cursor cursor = database.fetchMovie(subjCode+":"+mediaUri);
        		final long rowIdx = cursor.getLong( cursor.getColumnIndexOrThrow( "id" )); 
        		final String m_movie_replay_time_all = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_time_all"));
        		final String m_movie_replay_time_num = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_time_num"));
        		final String m_movie_replay_complete = cursor.getString( cursor.getColumnIndexOrThrow("movie_replay_complete" ));

        		int saveTime = Integer.parseInt(m_movie_replay_time_num);
        		if (currentPosition > saveTime) {
        			database.updateMovie(rowIdx, subjCode+":"+mediaUri, ""+fileLength, ""+currentPosition, ""+complete );
        		}
        		cursor.close();
        	}
		}
		database.close();
	}

	/**
	 * Pausing first means the guide opens on a stopped video.
	 */
	public void onGuideSub(View v) {
        onHideWidjet(v);

        pausePlayback();
		onGuide( v );
	}

	/**
	 * Pauses before opening the download screen.
	 */
	public void onDownloadSub(View v) {
        onHideWidjet(v);

        pausePlayback();
		onDownload( v );
	}

	/**
	 * Set by pausePlayback; the next single tap only clears it instead of toggling the controls.
	 */
	boolean suppressNextTap = false;
	/**
	 * Set by onCompletion; tells resumePlayback to put the play/pause drawable back in place of
	 * the replay image.
	 */
	boolean replayPending = false;

	/**
	 * Turns off auto-hide so the controls stay up while paused, and clears playbackActive, which
	 * ends the progress loop at its next tick.
	 */
	public void pausePlayback() {
    	autoHideEnabled = false;
        suppressNextTap = true;
    	playPauseDrawable.startTransition(200);

        mediaView.pause();
        playbackActive = false;
	}

	/**
	 * After completion the drawable is put back and reset; otherwise the pause transition is
	 * reversed. The progress loop and the 5 s hide timer are restarted.
	 */
	public void resumePlayback() {
		autoHideEnabled = true;
		if (replayPending) {
			playPauseDrawable.resetTransition(  );
            playButton.setBackground( playPauseDrawable );
            replayPending = false;
        } else {
			playPauseDrawable.reverseTransition( 200 );
        }

        mediaView.start();
        playbackActive = true;
        progressHandler.sendEmptyMessageDelayed( 0, 200 );
        hideControlsHandler.removeMessages( 0 );
        hideControlsHandler.sendEmptyMessageDelayed( 0, 5000 );
	}

	/**
	 * Pauses before opening the list.
	 */
	@Override
	public void onList(View v) { // 목차 클릭시 재생되고 있는 컨텐츠 멈춤
		pausePlayback();
		super.onList(v);
	}

    /**
     * Pauses before opening the question screen.
     */
    @Override
    public void onQuestion(View v) { // 질문 클릭시 재생되고 있는 컨텐츠 멈춤
        pausePlayback();
        super.onQuestion(v);
    }

}
