/*
 * Plays the video of one lesson page with overlay controls, touch gestures and saved progress, as
 * an activity built on LorralioActivity. It reads and writes many inherited fields, among them the
 * control-time settings, seek locks and preview flags, and it relies on inherited page lookup
 * methods. onCreate reads the page identity and a JSON item from the intent, builds the main and
 * sub URLs, and wires the spinners, seek bar, gesture detector and player listeners; about one
 * second later it calls loadVideo. loadVideo chooses a downloaded file or the stream, and
 * playVideo resumes from the position stored under the key subjCode plus ":" plus the video URI.
 * Several Handlers poll on delays, and page moves by fling or arrow buttons save progress and stop
 * the polling before calling movePage.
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
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EduContView13 extends LorralioActivity {

    /**
     * Shown by onCreate before the video loads; dismissHandler dismisses it once the view reports
     * that it is playing.
     */
    ProgressDialog loadingDialog;
	private final String logTag = "EduContView13";
	DatabaseHelper progressDb;
	boolean shouldSaveProgress;
	public GestureDetector gestureDetector;
	ImageButton widgetToggleButton;
	/**
	 * Created in onCreate; each delivered message hides the controls unless autoHideEnabled is
	 * false, and callers reset it by removing what is queued and posting again, usually 5000 ms
	 * ahead.
	 */
	public Handler widgetHideHandler;
	/**
	 * Rechecks connectivity every 10 seconds while connected; after the first failed check it
	 * shows the error dialog and does not reschedule itself.
	 */
	public Handler networkCheckHandler;
	/**
	 * Two-layer cross-fade background of the play button: pausePlayback runs it forward,
	 * resumePlayback reverses it, and seekAndPlay resets it to the first layer.
	 */
	TransitionDrawable playPauseDrawable;
	
	private TextView pageTotalText;
	private TextView pageNowText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	TextView indicatorTotalTimeText;
	private TextView indicatorRunTimeText;
	private SeekBar seekBar;
	/**
	 * Length in milliseconds reported by onPrepared; it is the seek bar maximum and the value
	 * shown when playback completes.
	 */
	int videoDuration;
	ImageButton viewModeSwapButton;
	ImageButton playPauseButton;
	ImageButton nextButton;
	/**
	 * Gates positionHandler and dismissHandler, which stop rescheduling once it turns false, and
	 * decides whether a spinner change restarts playback.
	 */
	boolean isVideoPlaying;
	
	LinearLayout rightMenuLayout;
	FrameLayout topLayout;
	FrameLayout arrowLayout;
	FrameLayout bottomLayout;
	FrameLayout contentFrameLayout;
	private ImageView volumeIcon;
	private ImageView brightnessIcon;
	private TextView centerText;
	private LinearLayout centerLayout;
	private Handler hideCenterHandler;
	
	private int videoWidth;
	
	String mainUrl = "";
	String subUrl = "";
    Context context;
    Main main;
    
	LorralioMediaView videoView;
	Uri videoUri;
	private MediaController.MediaPlayerControl mediaPlayerControl;
	private MediaController mediaController;
	private Spinner resolutionSpinner;
	private Spinner speedSpinner;
	
	final String objectXmlPath = "manifest\\objects\\object";
	final String pageXmlPath = objectXmlPath + "\\pages\\page";
	
	String subjCode = "";
	int objectNo = 1;
	int pageNo = 1;
	
	/**
	 * True only between showing the loading dialog and the first poll that sees playback;
	 * dismissHandler stops once it is cleared.
	 */
	private boolean isLoading = false;
	/**
	 * Last position in milliseconds seen by positionHandler; the error handler and onResume use it
	 * because the player may no longer report one.
	 */
	private int playPosition = 0;
	private int videoLength = 0;
	/**
	 * When false, a queued hide message is ignored, so the controls stay up while paused or after
	 * completion.
	 */
	boolean autoHideEnabled = true;
	/**
	 * Set by pausePlayback so the next single tap on the video is consumed without toggling the
	 * controls.
	 */
	boolean skipNextTap = false;
	
	/**
	 * True while the learner drags an unlocked seek bar; flings are ignored meanwhile so a drag
	 * does not also change pages.
	 */
	boolean isSeeking = false;
	/**
	 * Set when the video completes on a seek-held course, which unlocks seeking and forward page
	 * moves for this page.
	 */
	boolean seekUnlocked = false;
	/**
	 * Set by onCompletion after the play button shows the replay image; resumePlayback then
	 * restores the cross-fade drawable instead of reversing it.
	 */
	boolean isReplayState = false;
	
	private ArrayList<SpeedOption> speedOptions = new ArrayList<>();
	private ArrayList<ResolutionOption> resolutionOptions = new ArrayList<>();
	
	/**
	 * Pauses first so playback and position polling stop behind the dialog. The dialog is skipped
	 * while the activity is finishing, and it cannot be cancelled, so its only way out is
	 * closeByNetworkError.
	 */
	public void showNetworkErrorDialog()
	{
		this.pausePlayback();
		
		if(!isFinishing()){
	        new AlertDialog.Builder(this)
	            .setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("알림")
	            .setMessage("네트워크가 끊어 졌습니다.\n네트워크 상태 확인 하시고 다시 실행해 주세요.\n")
	            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	closeByNetworkError();
	                }
	            })
	            .setCancelable(false)
	    		.show();
		}	
		
	}
	
	
	// 제어시간제어
	Handler goyongTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message counts down one second. For a control time of "10" minutes the counter
			// starts at 600000 ms and reaches zero after 600 ticks, roughly ten minutes after
			// onCreate.
			goyongRemainingMs -= 1000; // 1초감소
			Log.e(logTag, "mGoyongTimerHandler is " + goyongRemainingMs);
			
			// The chain continues only while time remains and no page move has set
			// goyongTimerStopped; once stopped, the remaining value is kept but no longer
			// decreases.
			if(goyongRemainingMs > 0)
			{
				if(!goyongTimerStopped)
					goyongTimerHandler.sendEmptyMessageDelayed(0, 1000);
			}else{
				// Expiry is recorded in a static field of LorralioActivity, so it outlives this
				// screen. Confirming the dialog then tries to advance a page, which moveToNextPage
				// may still refuse under time control.
				LorralioActivity.goyongFinished = true;
				new AlertDialog.Builder(EduContView13.this).setTitle("알림")
				.setMessage(Html.fromHtml(goyongControlMessage))
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						moveToNextPage();
					}
				}).show();
			}
		}
	};
	
	/**
	 * Static, so the countdown is shared by every instance of this screen, and each onCreate or
	 * arrow press on a time-controlled course overwrites it.
	 */
	static int goyongRemainingMs = 0;
	boolean goyongTimerStopped = false;
	
	/**
	 * Seeking is applied only when the course does not hold the seek bar or when the hold has been
	 * lifted. The thumb is enlarged while it is dragged and restored afterwards in either case.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek happens on release rather than during the drag, so playback jumps once to
			// the final progress value, in milliseconds because the maximum is the duration.
			if(!seekbarHold || seekUnlocked || seekbarUnlocked)
			{
				isSeeking = false;
				int pos = seekBar.getProgress();
				seekAndPlay(pos);
			}
			
            // Rebuilds the thumb from the control_icon bitmap at its own size, undoing the 1.5
            // times enlargement made when the drag began.
            Resources resources = getResources();
            Drawable drawable = resources.getDrawable(R.drawable.control_icon);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap bitmapresize = Bitmap.createScaledBitmap(bitmap, width, height, true);
            drawable = new BitmapDrawable(resources, bitmapresize);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            seekBar.setThumb(drawable);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Dragging cancels the pending auto-hide so the controls do not vanish under the
			// finger; seekAndPlay schedules a new one on release.
			widgetHideHandler.removeMessages(0);
			
			if(!seekbarHold || seekUnlocked || seekbarUnlocked)
			{
				isSeeking = true;
			}
			
            Resources resources = getResources();
            Drawable drawable = resources.getDrawable(R.drawable.control_icon);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int width = bitmap.getWidth();
            // For example, a 40 by 40 pixel icon becomes a 60 by 60 pixel thumb for the drag,
            // since each side is multiplied by 1.5 and truncated.
            int enlargedWidth = (int) (1.5 * width);
            int height = bitmap.getHeight();
            int enlargedHeight = (int) (1.5 * height);
            Bitmap bitmapresize = Bitmap.createScaledBitmap(bitmap, enlargedWidth, enlargedHeight, true);
            drawable = new BitmapDrawable(resources, bitmapresize);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            seekBar.setThumb(drawable);
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};
	
	// 동영상 재생 시 동영상 진행바 업데이트 핸들러
	Handler positionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Returning without reposting ends the 200 ms chain, so playVideo, seekAndPlay and
			// resumePlayback each post again to restart it.
			if (videoView == null || !isVideoPlaying)
				return;
			if (videoView.isPlaying()) {
				int position = videoView.getCurrentPosition();
				seekBar.setProgress(position);
				playPosition = position;
				videoLength = videoView.getDuration();
				// The player works in milliseconds, while formatTime expects whole seconds.
				position /= 1000;
				String positionText = formatTime(position);
				currentTimeText.setText(positionText);
				indicatorRunTimeText.setText(positionText);
			}
			// Reposts even while the player is buffering and not playing, so polling continues
			// until isVideoPlaying turns false.
			positionHandler.sendEmptyMessageDelayed(0, 200);
		}
	};
	
	// 로딩 창을 핸들러 사용하여 dismiss 하도록 함
	Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The chain ends silently if playback was stopped or loading already finished.
			if (loadingDialog == null || videoView == null || !isVideoPlaying || !isLoading)
				return;
			// Keeps polling every 200 ms until the view actually plays, so the dialog stays up
			// through buffering.
			if (videoView.isPlaying() && loadingDialog != null) {
				loadingDialog.dismiss();
				isLoading = false;
			}
			dismissHandler.sendEmptyMessageDelayed(0, 200);
		}
	};

	/**
	 * Steps run in a fixed order: handlers exist before showWidgets or hideWidgets uses them, and
	 * the spinners and gesture detector are set before the intent data is read. The video is
	 * started later by a timer instead of directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edu_cont_view);

		context = this;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// For one particular package name the window is also marked secure, which blocks
		// screenshots and non-secure displays of this screen.
		if("com.multicampus.kspace.mhme".equals(context.getPackageName())){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		findViewById(R.id.btn_guide).setOnClickListener(this);

		Button downloadMgrButton = findViewById(R.id.btn_downloadMgr);
		Button btnShadow= findViewById(R.id.btn_downloadMgr_shadow);
		// In monitoring mode the download manager button and its shadow are removed, so no click
		// listener is attached to it.
		if(LorralioApplication.isMonitoring){
			downloadMgrButton.setVisibility(View.GONE);
			btnShadow.setVisibility(View.GONE);
		}else{
			downloadMgrButton.setVisibility(View.VISIBLE);
			btnShadow.setVisibility(View.VISIBLE);
			downloadMgrButton.setOnClickListener(this);
		}
		
		
		// 학습진도 저장 시작
		progressDb = new DatabaseHelper(EduContView13.this);
		// Opened here, yet saveProgress and the error paths reopen and close it each time they
		// write.
		progressDb.open();
		main = new Main();
		
		// 제어 시간 타이머 시작
		if(isGoyong.equals("Y") && studyStatus.equals("ING"))
		{
			Log.e(logTag, "mszIsGoyong is " + isGoyong);
			Log.e(logTag, "mszIsGoyongControlTime is " + goyongControlTime);
			Log.e(logTag, "mszIsGoyongControlMessage is " + goyongControlMessage);
			// The control time is in minutes and is converted to milliseconds; a value that is not
			// a number throws NumberFormatException here. The first tick runs after 100 ms.
			goyongRemainingMs = Integer.parseInt(goyongControlTime) * 60 * 1000;
			goyongTimerHandler.sendEmptyMessageDelayed(0, 100);
		}
		
		widgetToggleButton = findViewById(R.id.btn_widjet);
		widgetToggleButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Marks that a control was touched so onSingleTapConfirmed swallows the tap that
				// follows; returning false leaves the button's own click handling in place.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					spinnerTouched = true;
				}

				return false;
			}
		});
		
		viewModeSwapButton = findViewById(R.id.btnViewModeSwap);
		viewModeSwapButton.setBackgroundResource(R.drawable.btn_html);
			
		playPauseButton = findViewById(R.id.btnPlay);
		nextButton = findViewById(R.id.btnRight);
		
		playPauseDrawable = (TransitionDrawable) getResources().getDrawable(R.drawable.pause_play);
		playPauseDrawable.setCrossFadeEnabled(true);
		playPauseButton.setBackground(playPauseDrawable);
		nextButton.setImageResource(R.drawable.next_btn);

		rightMenuLayout = findViewById(R.id.rightMenu);
		topLayout = findViewById(R.id.top);
		arrowLayout = findViewById(R.id.arrow);
		bottomLayout = findViewById(R.id.bottom);
		contentFrameLayout = findViewById(R.id.frameLayout1);
			
		if(previewStudy)
		{
			ImageButton btn_question = findViewById(R.id.btn_question);
			ImageButton btn_widjet = findViewById(R.id.btn_widjet);
			btn_question.setVisibility(View.GONE);
			btn_widjet.setVisibility(View.GONE);
		}
			
		// 메뉴 숨기는 타이머
		widgetHideHandler = new Handler() {
			// Ignored when autoHideEnabled is false, for example while paused or after the video
			// ends.
			public void handleMessage(Message msg) {
				if (autoHideEnabled) {
					hideWidgets();
				}
			}
		};
		
		// 네트워크 상태 체크 핸들러 등록
		networkCheckHandler = new Handler() {
			public void handleMessage(Message msg) {
				// isNetworkConnected is inherited; a lost connection ends this polling chain after
				// showing the dialog.
				if(!isNetworkConnected()){
					showNetworkErrorDialog();
				}else{
					networkCheckHandler.sendEmptyMessageDelayed(0, 10000);
				}
			}
		};
		
		// The controls start in whatever visibility state was last recorded in showControlsOnStart,
		// which page moves set before opening the next page.
		if(showControlsOnStart) {
			showWidgets();
		} else {
			hideWidgets();
		}

		// -------------------------------------------------------------- 그 외
		// etc
		pageTotalText = findViewById(R.id.tvPageTotal_new);
		pageNowText = findViewById(R.id.tvPageNow_new);
		totalTimeText = findViewById(R.id.totalTime);
		currentTimeText = findViewById(R.id.currentTime);
		indicatorTotalTimeText = findViewById(R.id.tvIndicatorTimeTotal);
		indicatorRunTimeText = findViewById(R.id.tvIndicatorTimeRun);

		// Keeps the window attributes object so the brightness gesture can change it; the saved
		// brightness is written into it here and applied to the window by setAttributes when that
		// gesture runs.
		windowParams = getWindow().getAttributes();
		windowParams.screenBrightness = savedBrightness;

		volumeIcon = findViewById(R.id.iv_volume_center);
		brightnessIcon = findViewById(R.id.iv_bright_center);
		centerText = findViewById(R.id.tv_center);
		centerLayout = findViewById(R.id.video_center_item);
		hideCenterHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				hideCenterIndicator();
			}
		};

		// The custom view serves as its own MediaPlayerControl, and the MediaController anchors to
		// the main layout.
		videoView = findViewById(R.id.vvEduMovie);
		mediaPlayerControl = videoView;
		mediaController = new MediaController(this);
		mediaController.setAnchorView(findViewById(R.id.llViewMain));
		mediaController.setMediaPlayer(mediaPlayerControl);
		mediaController.setEnabled(true);


		resolutionSpinner=findViewById(R.id.btn_res);
		speedSpinner=findViewById(R.id.btn_speed);

		// Spinner index maps to this list, so this order must stay the same as the labels added
		// below.
		speedOptions.add(SpeedOption.DOUBLESPEED);
		speedOptions.add(SpeedOption.HIGHSPEED);
		speedOptions.add(SpeedOption.MIDSPEED);
		speedOptions.add(SpeedOption.LOWSPEED);

		ArrayList<String> speedLabels = new ArrayList<>();
		speedLabels.add(SpeedOption.DOUBLESPEED.getLabel());
		speedLabels.add(SpeedOption.HIGHSPEED.getLabel());
		speedLabels.add(SpeedOption.MIDSPEED.getLabel());
		speedLabels.add(SpeedOption.LOWSPEED.getLabel());

		ArrayAdapter<String> speedAdp = new ArrayAdapter<>(this, R.layout.speed_menu,speedLabels);
		speedAdp.setDropDownViewResource(R.layout.sprin_drop);
		speedSpinner.setAdapter(speedAdp);
		speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int index, long id) {

				// The list order here must match the label order added to speedLabels, because the
				// spinner index is used directly. Playback is paused while the speed property
				// changes, then restarted unless the learner had paused it.
				switch (speedOptions.get(index)) {
					case LOWSPEED:
						videoView.pause();
						ProperyUtil.setSpeed(SpeedOption.LOWSPEED.getSpeed());
						if (isVideoPlaying) videoView.start();
						break;
					case MIDSPEED:
						videoView.pause();
						ProperyUtil.setSpeed(SpeedOption.MIDSPEED.getSpeed());
						if (isVideoPlaying) videoView.start();
						break;
					case HIGHSPEED:
						videoView.pause();
						ProperyUtil.setSpeed(SpeedOption.HIGHSPEED.getSpeed());
						if (isVideoPlaying) videoView.start();
						break;
					case DOUBLESPEED:
						videoView.pause();
						ProperyUtil.setSpeed(SpeedOption.DOUBLESPEED.getSpeed());
						if (isVideoPlaying) videoView.start();
						break;
				}

				spinnerTouched = false;
				widgetHideHandler.removeMessages(0);
				widgetHideHandler.sendEmptyMessageDelayed(0, 5000);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				onHideWidjet(null);
				spinnerTouched=false;
				widgetHideHandler.removeMessages(0);
				widgetHideHandler.sendEmptyMessageDelayed(0, 2000);
			}
		});

		speedSpinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only a finger lift opens the spinner: the event goes to the spinner's own
				// onTouchEvent after the auto-hide is cancelled, while other actions are left
				// unhandled.
				if (event.getAction()==MotionEvent.ACTION_UP) {
					spinnerTouched=true;
					widgetHideHandler.removeMessages(0);
					return v.onTouchEvent(event);
				}
                else return false;

			}
		});

		// Index 3 is LOWSPEED in the order above, and the next line sets the same speed directly
		// so the property matches the visible choice.
		speedSpinner.setSelection(3);

		ProperyUtil.setSpeed(SpeedOption.LOWSPEED.getSpeed());

		// The speed spinner is hidden on devices below API level 23.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) speedSpinner.setVisibility(View.GONE);


		resolutionOptions.add(ResolutionOption.LOWRESOLUTION);
		resolutionOptions.add(ResolutionOption.MIDRESOLUTION);
		resolutionOptions.add(ResolutionOption.HIGHRESOLUTION);

		ArrayList<String> resolutionLabels = new ArrayList<>();
		resolutionLabels.add(ResolutionOption.LOWRESOLUTION.getLabel());
		resolutionLabels.add(ResolutionOption.MIDRESOLUTION.getLabel());
		resolutionLabels.add(ResolutionOption.HIGHRESOLUTION.getLabel());
		ArrayAdapter<String> resAdp = new ArrayAdapter<>(this,R.layout.speed_menu,resolutionLabels);
		resAdp.setDropDownViewResource(R.layout.sprin_drop);
		resolutionSpinner.setAdapter(resAdp);
		// Starts on the shared default index; selecting it may fire onItemSelected, which does
		// nothing to playback until a URI is set.
		resolutionSpinner.setSelection(PlayerSettingValue.defaultResolution);
		resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int index, long id) {
                // Every resolution option does the same thing: it resumes from the position
                // captured before the pause, unless the learner had paused. Nothing happens until a
                // video URI has been set.
                int position = videoView.getCurrentPosition();

                if(videoView.getmUri()!=null){
					videoView.pause();
					videoView.requestFocus();
					switch (resolutionOptions.get(index)) {
						case HIGHRESOLUTION:
							videoView.seekTo(position);
							if (isVideoPlaying) videoView.start();
							break;
						case MIDRESOLUTION:
							videoView.seekTo(position);
							if (isVideoPlaying) videoView.start();
							break;
						case LOWRESOLUTION:
							videoView.seekTo(position);
							if (isVideoPlaying) videoView.start();
							break;

						default:
							videoView.seekTo(position);
							if (isVideoPlaying) videoView.start();
                            break;
					}
                }

				spinnerTouched = false;
				widgetHideHandler.removeMessages(0);
				widgetHideHandler.sendEmptyMessageDelayed(0, 5000);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				onHideWidjet(null);
				spinnerTouched=false;
				widgetHideHandler.removeMessages(0);
				widgetHideHandler.sendEmptyMessageDelayed(0, 2000);

			}
		});


		resolutionSpinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction()==MotionEvent.ACTION_UP) {
					spinnerTouched=true;
					widgetHideHandler.removeMessages(0);
					return v.onTouchEvent(event);
				}
				else return false;

			}
		});
		

			
			// Fling moves between pages, single tap toggles the controls, and a vertical drag
			// changes volume on the right half of the video or brightness on the left half.
			gestureDetector = new GestureDetector(this,	new GestureDetector.SimpleOnGestureListener() {
				// 전후 스크롤
				@Override
				public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
					// 스크롤 속도가 일정이하일 경우에는 무시
					if (Math.abs(velocityX) > flingMinVelocity && Math.abs(velocityY) < flingMaxCrossVelocity) {

						// The visibility of the top bar is carried over so the next page opens in
						// the same control state, since onCreate reads showControlsOnStart.
						if (!isSeeking) {
							
							showControlsOnStart = topLayout.getVisibility()==View.VISIBLE;

							// 왼쪽
							if (velocityX < 0) {
								// A negative horizontal velocity means the finger moved right to
								// left, which goes forward.
								moveToNextPage();
							} else {
								moveToPreviousPage();
							}
							return true;
						}
					}
					return false;
				}

				// 클릭 액션
				@Override
				public boolean onSingleTapConfirmed(MotionEvent event) {
					// When the right menu is open, a tap closes it and restarts a 5 second hide
					// timer instead of toggling the main controls.
					if(spinnerTouched)
					{
						// A tap that follows a widget touch is swallowed. It clears the touched
						// state only when menuOpened is set.
						if(menuOpened)
						{
							spinnerTouched = false;
							widgetHideHandler.removeMessages(0);
						}	
					}else {
						if(rightMenuLayout.getVisibility()==View.VISIBLE)
						{
							onHideWidjet(null);
							widgetHideHandler.removeMessages(0);
							widgetHideHandler.sendEmptyMessageDelayed(0, 5000);
						}else {
							// The first tap after a pause is consumed so the controls stay
							// visible.
							if(skipNextTap)
							{
								skipNextTap = false;
								return super.onSingleTapConfirmed(event);
							}
							toggleWidgets();
						}	
					}
					return super.onSingleTapConfirmed(event);
				}

				// double-click
				@Override
				public boolean onDoubleTap(MotionEvent event) {
					return super.onDoubleTap(event);
				}

				// 상하 스크롤: 음량/밝기 조절
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// Volume and brightness drags only work while the bottom controls are hidden,
					// so they do not compete with the seek bar.
					if(bottomLayout.getVisibility()==View.VISIBLE)return false;
					else {
						// Only move events adjust values; the horizontal distance check keeps
						// sideways swipes from changing them.
						if (e2.getAction() != MotionEvent.ACTION_MOVE) {
							return false;
						}

						videoWidth = videoView.getWidth();
						if (Math.abs(distanceX) < flingMaxCrossVelocity) {
							// Positions right of the video's midpoint control volume. For example,
							// on a 1000 pixel wide view, a drag at x = 600 changes volume and one
							// at x = 400 changes brightness.
							if(videoWidth/2<e2.getX()){
								// 음량 컨트롤
								if (distanceY > 3) {
									// A positive distanceY means the finger moved up; each move
									// event steps by 0.01, so volume 0.50 becomes 0.51 and the
									// indicator shows about 51.
									float adjustedVolume = (videoView.getVolume() + 0.01f);
									showCenterIndicator((int) (adjustedVolume * 100), true);
									videoView.setVolume(adjustedVolume);
								} else if (distanceY < -3) {
									float adjustedVolume = (videoView.getVolume() - 0.01f);
									showCenterIndicator((int) (adjustedVolume * 100), true);
									videoView.setVolume(adjustedVolume);
								}
							}else{
								// 밝기 컨트롤
								if (distanceY > 3) {
									// Brightness rises only while it is at most 0.99 and falls
									// only while it is at least 0.01. savedBrightness keeps the
									// value so later pages start with it.
									if (windowParams.screenBrightness <= 0.99f) {
										windowParams.screenBrightness = (windowParams.screenBrightness + 0.01f);
										savedBrightness = windowParams.screenBrightness;
										getWindow().setAttributes(windowParams);
										showCenterIndicator((int) (windowParams.screenBrightness * 100), false);
									}
								} else if (distanceY < -3) {
									if (windowParams.screenBrightness >= 0.01f) {
										windowParams.screenBrightness = (windowParams.screenBrightness - 0.01f);
										savedBrightness = windowParams.screenBrightness;
										getWindow().setAttributes(windowParams);
										showCenterIndicator((int) (windowParams.screenBrightness * 100), false);
									}
								}
							}


						}
						return true;
					}
				}
			});

			// -------------------------------------------------------------- 과정 정보 읽기
			Bundle extras = getIntent().getExtras();
			// With no extras the toast is shown and finish is requested, but onCreate continues:
			// json stays empty, so the JSONObject constructor throws and the URL setup is skipped
			// in the catch.
			String json = "";
			if (extras != null)
				json = extras.getString("jsonItem");
			if (extras != null) {
				subjCode = extras.getString("subjCode");
				objectNo = extras.getInt("objectNo");
				pageNo = extras.getInt("pageNo");

				// set
				int[] pageCounts;
				// The first element is shown as the page total and the second as the current page
				// number.
				pageCounts = getPageInfo(objectNo, pageNo);
				pageTotalText.setText("" + pageCounts[0]);
				pageNowText.setText("" + pageCounts[1]);
			} else {
				Toast.makeText(EduContView13.this, "과정정보가 없습니다.", 3000).show();
				finish();
			}

			try {
				JSONObject jsonObject = new JSONObject(json);
				String mainUrlString = jsonObject.getString("mainFile");
				// A direct file URL overrides the JSON file entirely; otherwise an absolute http
				// or https address is used as it is and a relative one is prefixed with
				// contentServerUrl.
				if (useDirectFile){
					this.mainUrl = this.directFileUrl;
				}else {
					if (mainUrlString.contains("http://") || mainUrlString.contains("https://"))
						this.mainUrl = mainUrlString;
					else
						this.mainUrl = contentServerUrl + mainUrlString;
				}
				
				String subUrlString = jsonObject.getString("subFile");
				// The sub URL used for the popup is built in one of three ways: template content
				// joins templateBaseUrl, contentPath and the file; paths containing "mContents1"
				// go to the primary or secondary host; anything else is contentPath plus the file.
				if(contentType.equals("template")){
					this.subUrl = this.templateBaseUrl + contentPath + subUrlString;
				}
				else if(contentPath.contains("mContents1")){
					if(LorralioActivity.usePrimaryHost){
						this.subUrl = "http://" + LorralioApplication.primaryHost + contentPath + subUrlString;
					}else{
						this.subUrl = "http://" + LorralioApplication.secondaryHost + contentPath + subUrlString;
					}
				}
				else {
					this.subUrl = this.contentPath + subUrlString;
				}

				// The title views are looked up now, and a one-off Handler starts ContentLoadTask
				// 500 ms later.
				titleText = findViewById(R.id.txtTitle);
				indicatorTitleText = findViewById(R.id.txtIndicatorTitle);
				indicatorObjectText = findViewById(R.id.txtIndicatorObject);
				// 제목 설정
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						new ContentLoadTask().execute();
					}
				}.sendEmptyMessageDelayed(0, 500);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			videoView = findViewById(R.id.vvEduMovie);

			// 동영상 재생 준비가 되었을 때 시간을 설정해 준다.
			seekBar = findViewById(R.id.seekBar);
			seekBar.setOnSeekBarChangeListener(seekBarListener);
			
			int leftPadding = getResources().getDimensionPixelOffset(R.dimen.seekbar);
			int rightPadding = getResources().getDimensionPixelOffset(R.dimen.seekbar2);
			seekBar.setPadding(leftPadding, 0, rightPadding, 0);
			
			// On a seek-held course the seek bar and speed choice stay disabled until the video
			// completes or the inherited unlock flag is set.
			if(seekbarHold && !seekbarUnlocked)
			{
				// 배속 컨트롤 과목이면 배속 조절 비활성
				speedSpinner.setVisibility(View.GONE);
				seekBar.setClickable(false);
				seekBar.setEnabled(false);
			}

			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The error is always reported as handled by returning true, so the player
					// does not go on to its default completion or error behaviour.
					Log.e("mediaDebug", "setOnErrorListener " + what + "/" + extra);
					// A server death comes as what (or extra), the other codes as extra. On an I/O
					// error, playback is retried from localPath at the last polled position. On a
					// time-out or a server death, progress is saved, the database is closed, and
					// the learner is sent home.
					switch (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? what : extra) {
					case MediaPlayer.MEDIA_ERROR_IO:
						{
							// Reuses localPath from loadVideo and the last polled position, then
							// restarts position polling.
							videoUri = Uri.parse(localPath);
							videoView.setVideoURI(videoUri);
							videoView.requestFocus();
							videoView.seekTo(playPosition);
							videoView.start();
							isVideoPlaying = true;
							positionHandler.sendEmptyMessageDelayed(0, 200);
						}
						break;
					case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
						shouldSaveProgress = false;
						try {
							progressDb.open();
						} catch (Exception e) {

						}

						// Uses the polled playPosition and videoLength, because after this error
						// the player may not report a valid position.
						if (!Main.isPreview) {
							int currentPosition = playPosition;
							int duration = videoLength;

							// A video counts as complete once the saved position reaches the saved
							// length, when that length is known.
							int complete = (duration > 0 && currentPosition >= duration) ? 1 : 0;

							// The row is keyed by subject and URI, for example subject "S1" with
							// URI string u gives "S1:u"; a stored position is only replaced by a
							// larger one.
							if (progressDb.countMovie(subjCode + ":" + videoUri) == 0) {
								progressDb.insertMovie(subjCode + ":" + videoUri, "" + duration, "" + currentPosition, complete + "");
							} else {
								Cursor cursor = progressDb.fetchMovie(subjCode + ":" + videoUri);
								long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));

								String movie_replay_time_all = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_all"));
								String movie_replay_time_num = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_num"));
								String movie_replay_complete = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_complete"));

								// The stored position is text, so a non-numeric value throws
								// NumberFormatException.
								int beforeTime = Integer.parseInt(movie_replay_time_num);

								if (currentPosition > beforeTime) {
									progressDb.updateMovie(rowId, subjCode + ":" + videoUri, duration + "", currentPosition + "", complete + "");
								}
								cursor.close();
							}
						}
						// The database is closed before the dialog, and confirming it calls
						// onHome.
						progressDb.close();
						new AlertDialog.Builder(EduContView13.this).setIcon(R.drawable.alert_dialog_icon).setTitle("알림").setMessage("일시적으로 서버가 불안정하여 학습을 진행할 수 었습니다.\n"
								+ "잠시 후 다시 실행해 주세요.\n").setPositiveButton("확인", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								onHome(null);
							}
						}).setCancelable(false).show();

						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						shouldSaveProgress = false;
						try {
							progressDb.open();
						} catch (Exception e) {

						}

						if (!Main.isPreview) {
							int currentPosition = playPosition;
							int duration = videoLength;

							int complete = (duration > 0 && currentPosition >= duration) ? 1 : 0;

							if (progressDb.countMovie(subjCode + ":" + videoUri) == 0) {
								progressDb.insertMovie(subjCode + ":" + videoUri, "" + duration, "" + currentPosition, complete + "");
							} else {
								Cursor cursor = progressDb.fetchMovie(subjCode + ":" + videoUri);
								long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));

								String movie_replay_time_all = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_all"));
								String movie_replay_time_num = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_num"));
								String movie_replay_complete = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_complete"));

								int beforeTime = Integer.parseInt(movie_replay_time_num);

								if (currentPosition > beforeTime) {
									progressDb.updateMovie(rowId, subjCode + ":" + videoUri, duration + "", currentPosition + "", complete + "");
								}
								cursor.close();
							}
						}
						progressDb.close();
						new AlertDialog.Builder(EduContView13.this).setIcon(R.drawable.alert_dialog_icon).setTitle("알림").setMessage("일시적으로 서버가 불안정하여 학습을 진행할 수 었습니다.\n"
								+ "잠시 후 다시 실행해 주세요.\n").setPositiveButton("확인", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								onHome(null);
							}
						}).setCancelable(false).show();
						break;
					}
					
					return true;
				}
			});
			
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Duration in milliseconds becomes the seek bar maximum, so progress and
					// positions share one unit.
					videoDuration = mp.getDuration();
					seekBar.setMax(videoDuration);
					seekBar.setProgress(0);
					String dur = formatTime(videoDuration / 1000);

					// set Indicator
					indicatorTotalTimeText.setText(dur);
					indicatorRunTimeText.setText("00:00");

					totalTimeText.setText(" / " + dur);
					currentTimeText.setText("00:00");
				}
			});

			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					
				  // The keep-screen-on flag added in onCreate is removed once the video ends.
				  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				  
				  // Disabling auto-hide and showing the controls without a timer keeps the replay
				  // and next buttons on screen.
				  autoHideEnabled = false;
				  isReplayState = true;
				  playPauseButton.setBackground(getResources().getDrawable(R.drawable.replay));
				  nextButton.setVisibility(View.VISIBLE);

				  // Completing the video unlocks the seek bar on a seek-held course, and
				  // seekUnlocked also lets moveToNextPage proceed.
				  if(seekbarHold)
				  {
					  // 배속 컨트롤한 과정인 경우, 탐색가능하도록
					  seekBar.setClickable(true);
					  seekBar.setEnabled(true);
					  seekUnlocked = true;
				  }
				  // Clearing the flag ends positionHandler polling, so the displayed time is set
				  // to the full length by hand below.
				  isVideoPlaying = false;
				  String dur = formatTime(videoDuration / 1000);
				  // set Indicator
				  indicatorRunTimeText.setText(dur);
				  currentTimeText.setText(dur);
				  seekBar.setProgress(videoDuration);
				  showWidgetsWithoutTimer();
				  widgetHideHandler.removeMessages(0);
				}
			});

			// The dialog can be cancelled by the user; isLoading tells dismissHandler it still
			// needs closing.
			loadingDialog = ProgressDialog.show(context, null, loadingMessage, true, true);
			isLoading = true;

			// A single one-second countdown defers loadVideo, and onFinish runs on the main
			// thread.
			new CountDownTimer(1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					loadVideo();
				}
			}.start();
			
			// A toast appears when the subject or the lesson number differs from the last one
			// stored in the application; both values are then updated.
			if (!subjCode.equals(LorralioApplication.lastSubjCode)) {
				Toast.makeText(this.getApplicationContext(), "스트리밍 강의입니다", Toast.LENGTH_SHORT).show();
				LorralioApplication.lastSubjCode = subjCode;
				LorralioApplication.lastLessonNo = lessonNo;
			} else if (lessonNo != LorralioApplication.lastLessonNo) {
				Toast.makeText(this.getApplicationContext(), "스트리밍 강의입니다", Toast.LENGTH_SHORT).show();
				LorralioApplication.lastLessonNo = lessonNo;
			}

			if (LorralioApplication.isMonitoring) {
				setMonitoring(true);
			}
	}
	
	/**
	 * Only the guide and download manager buttons are routed here; other buttons use
	 * layout-declared click methods.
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
	 * Path actually played, which is the downloaded file or the main URL; the I/O error handler
	 * replays it.
	 */
	private String localPath;
	
	// 동영상 재생 시작
	public void loadVideo() {
		// Starts the loading dialog poll and the 10 second network check before choosing a source.
		dismissHandler.sendEmptyMessageDelayed(0, 200);
		networkCheckHandler.sendEmptyMessageDelayed(0, 10000);

		localPath = this.mainUrl;

		// Only the play types "download" and "streaming" start playback; any other value leaves
		// only the polls running.
		if (this.playType.equals("download")) {
			// The last path segment names the file. For a main URL ending in "lesson01.mp4", the
			// local name is downloadPrefix, "_", downloadSeq, "_" and "lesson01.mp4" under the
			// application's download path.
			String[] urlParts = this.mainUrl.split("/");
			String fileReal = urlParts[urlParts.length - 1];
			String fileName = downloadPrefix + "_" + downloadSeq + "_" + fileReal;

			localPath = ((LorralioApplication) getApplication()).downloadPath + "/" + fileName;
			File file = new File(localPath);
			// Without the local file the stream URL is used, and fileReal is replaced so the
			// extension check below sees "mp4".
			if (!file.exists()) {
				localPath = this.mainUrl;
				fileReal = "dumy.mp4";
			}

			// Only mp4 files are played; any other extension shows a toast and finishes.
			String ext = FileExtensionUtil.getExtension(fileReal.toLowerCase());
			if (!"mp4".equals(ext)) {
				Toast.makeText(context, "지원하지 않는 확장자입니다.", 3000).show();
				finish();
			} else {
				playVideo(localPath);
			}

		} else if (this.playType.equals("streaming")) {
			// When FileCheckUtil.exists reports false, an alert is shown and confirming it
			// finishes the screen.
			if (!FileCheckUtil.exists(localPath)) {
				showAlert("파일을 찾을 수 없습니다.\n" + "지속적으로 학습이 불가할 경우 고객센터에 문의바랍니다.", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				return;
			}

			playVideo(localPath);
		}

	}

	/**
	 * Sets the URI, then resumes from the stored row for subject and URI when one exists. Any
	 * exception, such as a stored value that is not a number, shows a toast and finishes.
	 */
	private void playVideo(String path) {
		try {
			videoUri = Uri.parse(path);
			videoView.setVideoURI(videoUri);
			videoView.requestFocus();

			// Preview mode neither reads nor writes stored progress.
			if (!Main.isPreview) {
				if (progressDb.countMovie(subjCode + ":" + videoUri) == 0) {
					videoView.start();
				} else {
					Cursor cursor = progressDb.fetchMovie(subjCode + ":" + videoUri);

					String movie_replay_time_num = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_num"));
					String movie_replay_time_all = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_all"));

					int beforeTime = Integer.parseInt(movie_replay_time_num);
					cursor.close();

					// For example, a stored position of 120000 with a stored length of 600000
					// resumes at two minutes, while 600000 of 600000 starts again at zero.
					if (beforeTime >= Integer.parseInt(movie_replay_time_all)) {
						// 끝까지 본 동영상은 처음부터 재생
						videoView.seekTo(0);
						videoView.start();
					} else {
						videoView.seekTo(beforeTime);
						videoView.start();
					}
				}
			} else {
				videoView.start();
			}

			isVideoPlaying = true;
			positionHandler.sendEmptyMessageDelayed(0, 200);
		} catch (Exception e) {
			Toast.makeText(context, "동영상을 재생할 수 없습니다.", 3000).show();
			finish();
		}
		// movieLoading is cleared even when playback failed and the screen is finishing.
		movieLoading = false;
	}

	/**
	 * The next button is hidden on any play or pause press, since it is only shown after
	 * completion.
	 */
	public void onPlayClick(View v) {
		if (videoView.isPlaying()) {
			pausePlayback();
		} else {
			resumePlayback();
		}
		nextButton.setVisibility(View.GONE);
	}

	/**
	 * Pauses before seeking, then restarts playback and polling and puts the play button and
	 * auto-hide into the playing state.
	 */
	private void seekAndPlay(int position) {
		videoView.pause();
		videoView.seekTo(position);
		videoView.start();
		isVideoPlaying = true;
		autoHideEnabled = true;
		positionHandler.sendEmptyMessageDelayed(0, 200);

		playPauseDrawable.resetTransition();
		playPauseButton.setBackground(playPauseDrawable);
		nextButton.setVisibility(View.GONE);
		
		widgetHideHandler.removeMessages(0);
		widgetHideHandler.sendEmptyMessageDelayed(0, 5000);
	}

	/**
	 * Takes whole seconds and shows hours only when they are nonzero: 3725 gives "01:02:05", while
	 * 125 gives "02:05".
	 */
	private String formatTime(int totalSecs) {
		int hours = totalSecs / 3600;
		int minutes = (totalSecs % 3600) / 60;
		int seconds = totalSecs % 60;
		DecimalFormat deciFormat = new DecimalFormat("00");
		return hours > 0 ? deciFormat.format(hours) + ":" + deciFormat.format(minutes) + ":" + deciFormat.format(seconds) : deciFormat.format(minutes) + ":" + deciFormat.format(seconds);
	}

	// -------------------------------------------------------------- 위젯 액션
	// widget action
	
	public void onShowWidjet(View v) {
		showWidget(v, rightMenuLayout, topLayout, arrowLayout, bottomLayout);
	}

	public void onHideWidjet(View v) {
		hideWidget(v, rightMenuLayout, topLayout, arrowLayout, bottomLayout);
	}

	/**
	 * The right menu is closed first; the top bar's visibility then decides between hiding and
	 * showing all controls.
	 */
	public void toggleWidgets() {
		if(rightMenuLayout.getVisibility()==View.VISIBLE)
			rightMenuLayout.setVisibility(View.GONE);
		
		if (topLayout.getVisibility() == View.VISIBLE) {
			hideWidgets();
		} else {
			showWidgets();
		}
	}

	// 메뉴 애니메이션
	public void hideWidgets() {
		// The fade-out runs only for layouts that are visible, but every layout is set to GONE
		// regardless.
		if(bottomLayout.getVisibility()==View.VISIBLE)
		{
			Animation fadeOut = AnimationUtils.loadAnimation(EduContView13.this, R.anim.bottom_fade_out);
			bottomLayout.startAnimation(fadeOut);
		}
		bottomLayout.setVisibility(View.GONE);
		
		if(topLayout.getVisibility()==View.VISIBLE)
		{
			Animation fadeOut = AnimationUtils.loadAnimation(EduContView13.this, R.anim.top_fade_out);
			topLayout.startAnimation(fadeOut);
		}
		
		topLayout.setVisibility(View.GONE);
		arrowLayout.setVisibility(View.GONE);
		rightMenuLayout.setVisibility(View.GONE);
		// A fully transparent background removes the dimming applied by showWidgets.
		contentFrameLayout.setBackgroundColor(Color.parseColor("#00000000"));
	}

	public void showWidgets() {
		Animation slideUp = AnimationUtils.loadAnimation(EduContView13.this, R.anim.top_fade_in);
		topLayout.startAnimation(slideUp);
		topLayout.setVisibility(View.VISIBLE);
		arrowLayout.setVisibility(View.VISIBLE);

		Animation slideDown = AnimationUtils.loadAnimation(EduContView13.this, R.anim.bottom_fade_in);
		bottomLayout.startAnimation(slideDown);
		bottomLayout.setVisibility(View.VISIBLE);
		
		// Alpha 0x26, which is 38 of 255 or about 15 percent, dims the video behind the controls.
		contentFrameLayout.setBackgroundColor(Color.parseColor("#26000000"));

		// Each show restarts the 5 second auto-hide countdown.
		widgetHideHandler.removeMessages(0);
		widgetHideHandler.sendEmptyMessageDelayed(0, 5000);
	}
	
	/**
	 * Same as showWidgets but without scheduling a hide, so the controls stay until the learner
	 * acts.
	 */
	public void showWidgetsWithoutTimer() {
		Animation slideUp = AnimationUtils.loadAnimation(EduContView13.this, R.anim.top_fade_in);
		topLayout.startAnimation(slideUp);
		topLayout.setVisibility(View.VISIBLE);
		arrowLayout.setVisibility(View.VISIBLE);

		Animation slideDown = AnimationUtils.loadAnimation(EduContView13.this, R.anim.bottom_fade_in);
		bottomLayout.startAnimation(slideDown);
		bottomLayout.setVisibility(View.VISIBLE);
		contentFrameLayout.setBackgroundColor(Color.parseColor("#26000000"));
	}

	// -------------------------------------------------------------- 페이지 이동 액션
	// page control
	public void moveToPreviousPage() {
		// findPage with -1 returns an object and page pair; when it equals the current pair there
		// is no earlier page.
		int[] prevPage;
		prevPage = findPage(-1, objectNo, pageNo);

		int prevObjectNo = prevPage[0];
		int prevPageNo = prevPage[1];

		// At the first page in preview mode, confirming the dialog ends the preview, sets
		// previewStudyEnded for preview study, and finishes.
		if (objectNo == prevObjectNo && pageNo == prevPageNo) {
			if (previewing) {
				String messageStr = previewStudy ? "학습을 종료합니다." : "학습 미리보기를 종료합니다.";
				new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle("알림").setMessage(messageStr).setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (previewStudy) {
							previewStudy = false;
							previewStudyEnded = true;
						}
						previewing = false;
						finish();
					}
				}).show();
			}
			return;
		}

		 if (objectNo == prevObjectNo &&
		 pageNo == prevPageNo)
		 {
			 return;
		 }
		// When eduNextStudyPoint is set, the move is only logged and the page stays.
		if (eduNextStudyPoint) {
			Log.e(logTag, "b_eduNextStudyPoint " + eduNextStudyPoint);
		} else {
			isVideoPlaying = false;
			goyongTimerStopped = true;
			if(LorralioApplication.isMonitoring)
				setMonitoring(false);
			movePage(prevObjectNo, prevPageNo);
		}
	}

	public void onLeftClick(View v) {
		// Manual navigation resets the control countdown to its full length, before canMovePage
		// can veto the move. The timer chain stops only when the page really moves.
		goyongRemainingMs = Integer.parseInt(goyongControlTime) * 60 * 1000;
		
		if (!canMovePage()) return;
		
		// Progress is saved before moving, and the next page opens with its controls visible.
		saveProgress();
		showControlsOnStart = true;
		moveToPreviousPage();
	}

	public void moveToNextPage() {
		// 제어시간제어 과목은 현재페이지 클릭눌렀을때 다음페이지 이동 불가
		if(seekbarHold && !seekUnlocked && !seekbarUnlocked)
		{
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle("알림")
			.setMessage("학습시간제어가 있는 과정입니다.\n해당 페이지 모두 학습 후 다음(NEXT)버튼을 눌러주세요.")
			.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
	
				}
			}).show();
			return;
		}
				
		// Same lookup as for the previous page, with direction +1; an unchanged pair means this is
		// the last page.
		int[] nextPage;
		nextPage = findPage(1, objectNo, pageNo);

		int nextObjectNo = nextPage[0];
		int nextPageNo = nextPage[1];

		if (objectNo == nextObjectNo && pageNo == nextPageNo) {
			if (previewing) {
				String messageStr = previewStudy ? "학습을 완료하였습니다." : "학습 미리보기를 완료하였습니다.";
				new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle("알림").setMessage(messageStr).setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (previewStudy) {
							previewStudy = false;
							previewStudyEnded = true;
						}
						previewing = false;
						finish();
					}
				}).show();
			}
			return;
		}

		 if (objectNo == nextObjectNo &&
		 pageNo == nextPageNo)
		 {
			 return;
		 }
		// Stops position polling and the control countdown for this screen before movePage, and
		// turns monitoring off when it is active.
		isVideoPlaying = false;
		goyongTimerStopped = true;
		if(LorralioApplication.isMonitoring)
			setMonitoring(false);
		movePage(nextObjectNo, nextPageNo);
	}

	public void onRightClick(View v) {
		goyongRemainingMs = Integer.parseInt(goyongControlTime) * 60 * 1000;
		
		if (!canMovePage()) return;
		
		saveProgress();
		showControlsOnStart = true;
		moveToNextPage();
	}

	// -------------------------------------------------------------- 그 외 액션
	// gesture
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes through the gesture detector first; events it reports as handled, such
		// as a fling or a vertical drag, do not reach the views.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}


	/**
	 * Clears the flags that end the polling chains and removes queued messages from three
	 * handlers; the control timer stops at its next tick through goyongTimerStopped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isVideoPlaying = false;
		isLoading = false;
		goyongTimerStopped = true;
		
		if (positionHandler != null)
			positionHandler.removeCallbacksAndMessages(null);

		if (dismissHandler != null)
			dismissHandler.removeCallbacksAndMessages(null);

		if (networkCheckHandler != null)
			networkCheckHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Whenever a position has been polled, returning to the screen restarts playback from it.
		if (videoView != null && playPosition > 0) {
			seekAndPlay(playPosition);
		}
		
	}

	/**
	 * Progress is written each time the activity leaves the foreground, including before a page
	 * move.
	 */
	@Override
	public void onPause() {
		saveProgress();
		super.onPause();
	}


	/**
	 * Opens the popup activity with the sub URL built in onCreate and the subject code.
	 */
	public void btnShowPopupClick(View v) {
		Intent intent = new Intent(this, EduPopView3.class);

		intent.putExtra("url", this.subUrl);
		intent.putExtra("subjCode", this.subjCode);
		startActivity(intent);
	}

	/**
	 * Unlike the error paths, this reads the live position and duration from the player. The
	 * database is reopened at the start, with any exception from opening ignored, and closed at
	 * the end.
	 */
	public void saveProgress() {

		shouldSaveProgress = false;
		try {
			progressDb.open();
		} catch (Exception e) {

		}

		if (!Main.isPreview) {
			int currentPosition = videoView.getCurrentPosition();
			int duration = videoView.getDuration();

			// Complete is 1 only with a known positive duration that the position has reached; for
			// example 600000 of 600000 gives 1, and a duration of zero or less gives 0.
			int complete = (duration > 0 && currentPosition >= duration) ? 1 : 0;

			if (progressDb.countMovie(subjCode + ":" + videoUri) == 0) {
				progressDb.insertMovie(subjCode + ":" + videoUri, "" + duration, "" + currentPosition, complete + "");

			} else {
				Cursor cursor = progressDb.fetchMovie(subjCode + ":" + videoUri);
				long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));

				String movie_replay_time_all = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_all"));
				String movie_replay_time_num = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_num"));
				String movie_replay_complete = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_complete"));

				// A stored value that is not a number throws here before the cursor is closed.
				int beforeTime = Integer.parseInt(movie_replay_time_num);

				if (currentPosition > beforeTime) {
					// 재생 시점이 예전보다 진행된 경우에만 갱신
					progressDb.updateMovie(rowId, subjCode + ":" + videoUri, duration + "", currentPosition + "", complete + "");
				}
				cursor.close();
			}
		}
		progressDb.close();
	}

	/**
	 * Controls are hidden and playback paused before the inherited guide action runs.
	 */
	public void onGuideSub(View v) {
		onHideWidjet(v);
		pausePlayback();
		onGuide(v);
	}

	public void onDownloadSub(View v) {
		onHideWidjet(v);
		pausePlayback();
		onDownload(v);
	}

	/**
	 * Marks the paused state: auto-hide off, next tap swallowed, icon cross-faded, and polling
	 * ended through isVideoPlaying.
	 */
	public void pausePlayback() {
		autoHideEnabled = false;
		skipNextTap = true;
		playPauseDrawable.startTransition(200);
		videoView.pause();
		isVideoPlaying = false;
	}

	/**
	 * After completion the drawable is put back from the replay image; otherwise the pause
	 * cross-fade is reversed. Polling and the 5 second auto-hide restart.
	 */
	public void resumePlayback() {
		autoHideEnabled = true;
		if(isReplayState)
		{
			playPauseDrawable.resetTransition();
			playPauseButton.setBackground(playPauseDrawable);
			isReplayState = false;
		}else{
			playPauseDrawable.reverseTransition(200);
		}
		videoView.start();
		isVideoPlaying = true;
		positionHandler.sendEmptyMessageDelayed(0, 200);
		widgetHideHandler.removeMessages(0);
		widgetHideHandler.sendEmptyMessageDelayed(0, 5000);
	}
	
	/**
	 * Pauses before the inherited list and question actions run.
	 */
	@Override
	public void onList(View v) {
		pausePlayback();
		super.onList(v);
	}

	@Override
	public void onQuestion(View v) {
		pausePlayback();
		super.onQuestion(v);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The panel appears at full opacity at once, showing either the volume or the brightness icon
	 * with the value.
	 */
	private void showCenterIndicator(int val, boolean isVol) {
        centerLayout.animate()
                .alpha(1f)
                .setDuration(0);
        centerLayout.setVisibility(View.VISIBLE);
        if (isVol) {
            volumeIcon.setVisibility(View.VISIBLE);
            brightnessIcon.setVisibility(View.GONE);
        } else {
            volumeIcon.setVisibility(View.GONE);
            brightnessIcon.setVisibility(View.VISIBLE);
        }
        centerText.setText(Integer.toString(val));
        // Each call pushes the hide back to 700 ms after the latest change, so the panel stays up
        // during a continuous drag.
        hideCenterHandler.removeMessages(0);
        hideCenterHandler.sendEmptyMessageDelayed(0, 700);
    }

    /**
     * Fades the panel to transparent over 500 ms; its visibility stays VISIBLE, and
     * showCenterIndicator brings the alpha back to 1.
     */
    private void hideCenterIndicator() {
        centerLayout.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
	}
}
