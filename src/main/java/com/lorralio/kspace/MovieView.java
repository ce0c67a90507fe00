/*
 * Plays one video clip from a URL passed in the intent extras and records how far the viewer got
 * in a local database. onCreate wires the views, speed spinner, gestures and player listeners,
 * then starts playback at a point chosen from the static resumeSeconds or from the stored row for
 * the clip, keyed by the URI text. A handler loop repeats every 200 ms and copies the player
 * position into the seek bar, the time label and the playbackPosition/playbackDuration fields,
 * which the error handler later saves. Leaving by BACK, finishing the clip, or a server error
 * writes a position and a 0..60 completion score back to that row, then closes the database and,
 * for BACK and completion, releases the player.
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

/**
 * Taps in the video area toggle the bottom control bar. While the bar is hidden, vertical drags
 * change volume on the right half of the video and window brightness on the left half.
 */
public class MovieView extends LorralioActivity {
	/**
	 * Time in ms of the last BACK press checked by isRapidRepeat. It is static, so it carries over
	 * from one instance of this screen to the next.
	 */
	public static long lastClickTime;
	ImageButton playButton;
	ImageButton rewindButton;
	ImageButton forwardButton;
	/**
	 * Two-layer drawable from pause_play. startTransition moves to the second layer on pause and
	 * reverseTransition goes back on resume, each with a 200 ms cross-fade.
	 */
	TransitionDrawable playPauseDrawable;
	LinearLayout pageContainer;
	ImageButton arrowLeftButton;
	ImageButton arrowRightButton;
	TextView arrowLeftText;
	TextView arrowRightText;
	FrameLayout arrowLayout;
	FrameLayout bottomLayout;
	/**
	 * Set to null once completion or BACK has released the player. The progress loop then returns
	 * without rescheduling, which ends it.
	 */
	LorralioMediaView videoView;
	private ImageView volumeIcon;
	private ImageView brightnessIcon;
	private TextView centerText;
	private LinearLayout centerLayout;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	/**
	 * Kept so that an I/O error can reload the same address.
	 */
	private String movieUrl;
	/**
	 * Last position and duration in ms, copied from the player by the progress loop and by
	 * seekAndRefresh. The error handler saves these values, so the saved position can trail the
	 * real one by up to one 200 ms tick.
	 */
	private int playbackPosition = 0;
	private int playbackDuration = 0;
	/**
	 * String form of the parsed URI. Every database lookup, insert and update for this clip uses
	 * it as the key.
	 */
	String movieKey;
	DatabaseHelper dbHelper;
	/**
	 * Duration in ms reported once the player is prepared. It becomes the seek bar's maximum, so
	 * bar progress is also in ms.
	 */
	int totalDuration = 0;
	private Spinner speedSpinner;
	/**
	 * Kept in the same order as the spinner labels built in onCreate, so a spinner position
	 * indexes this list directly.
	 */
	private ArrayList<PlayerSettingValue.SpeedOption> speedOptions = new ArrayList<>();
	/**
	 * Posts a delayed message that fades out the volume/brightness indicator. Each new indicator
	 * update cancels the pending message and posts a new one.
	 */
	private Handler centerHideHandler;
	private int viewWidth;
	/**
	 * Polling loop in which each message schedules the next one 200 ms later. The first message is
	 * posted at the end of setup in onCreate.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (videoView == null) {
				return;
			}
			if (videoView.isPlaying()) {
				int currentPos = videoView.getCurrentPosition();
				seekBar.setProgress(currentPos);
				playbackPosition = currentPos;
				playbackDuration = videoView.getDuration();
				// Example: a position of 83500 ms gives 83 seconds, which is shown as 01:23.
				int currentSeconds = currentPos / 1000;
				String currentTime = formatTime(currentSeconds);
				currentTimeText.setText(currentTime);
			}
			// The next tick is scheduled even while paused, so the loop keeps running and resumes
			// updating when playback starts again. It stops only when videoView is null or
			// onDestroy clears the queue.
			progressHandler.sendEmptyMessageDelayed(0, 200L);
		}
	};
	private MediaController.MediaPlayerControl playerControl;
	private MediaController mediaController;
	private GestureDetector gestureDetector;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_view);

		this.dbHelper = new DatabaseHelper(this);

		// Opened here for the resume lookup. The exit paths save through it and then close it.
		this.dbHelper.open();
		String movieUrl;
		Bundle extras = getIntent().getExtras();
		// Without extras the URL is empty, and a missing "movieUrl" key gives null. Both lead to
		// the toast-and-finish branch at the end of onCreate.
		if (extras == null) {
			movieUrl = "";
		} else {
			movieUrl = extras.getString("movieUrl");
		}

		// FLAG_SECURE blocks screenshots and screen recording, for this package
		// only.
		if ("com.multicampus.kspace.mhme".equals(getPackageName())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		this.seekBar = findViewById(R.id.seekBar);
		this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
		this.playButton = findViewById(R.id.btnPlay);
		this.playPauseDrawable = (TransitionDrawable) getResources().getDrawable(R.drawable.pause_play);
		this.playPauseDrawable.setCrossFadeEnabled(true);
		this.playButton.setBackground(this.playPauseDrawable);
		this.rewindButton = findViewById(R.id.btnBefore10);
		this.forwardButton = findViewById(R.id.btnNext10);
		if ("kspace".equals("SOK")) {
			this.rewindButton.setVisibility(View.VISIBLE);
			this.forwardButton.setVisibility(View.VISIBLE);
		}

	this.arrowLayout = findViewById(R.id.arrow);
	this.arrowLeftButton = this.arrowLayout.findViewById(R.id.btn_arrowLeft);
	this.arrowRightButton = this.arrowLayout.findViewById(R.id.btn_arrowRight);
	this.arrowLeftText = this.arrowLayout.findViewById(R.id.txt_arrowLeft);
	this.arrowRightText = this.arrowLayout.findViewById(R.id.txt_arrowRight);
	this.pageContainer = this.arrowLayout.findViewById(R.id.contViewPage);
	this.bottomLayout = findViewById(R.id.bottom);
	this.totalTimeText = findViewById(R.id.totalTime);
		this.currentTimeText = findViewById(R.id.currentTime);

		// The control bar starts out visible, so the first tap in the video area hides it.
		this.bottomLayout.setVisibility(View.VISIBLE);

		// windowParams and savedBrightness are not declared in this class. The window starts at
		// savedBrightness, and brightness drags change this same params object and then apply it
		// again.
		windowParams = getWindow().getAttributes();
		windowParams.screenBrightness = savedBrightness;
		volumeIcon = findViewById(R.id.iv_volume_center);
		brightnessIcon = findViewById(R.id.iv_bright_center);
		centerText = findViewById(R.id.tv_center);
		centerLayout = findViewById(R.id.video_center_item);
		// Runs 700 ms after the last indicator update, as scheduled by showCenterIndicator.
		centerHideHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				hideCenterIndicator();
			}
		};
		videoView = findViewById(R.id.videoview);
		// The media view itself serves as the MediaPlayerControl for the stock MediaController,
		// which is anchored to the main layout.
		playerControl = videoView;
		mediaController = new MediaController(this);
		mediaController.setAnchorView(findViewById(R.id.llViewMain));
		mediaController.setMediaPlayer(playerControl);
		mediaController.setEnabled(true);

		speedSpinner = findViewById(R.id.btn_speed);
		// The order here must match the names list below: position 0 is DOUBLESPEED and position 3
		// is LOWSPEED.
		speedOptions.add(PlayerSettingValue.SpeedOption.DOUBLESPEED);
		speedOptions.add(PlayerSettingValue.SpeedOption.HIGHSPEED);
		speedOptions.add(PlayerSettingValue.SpeedOption.MIDSPEED);
		speedOptions.add(PlayerSettingValue.SpeedOption.LOWSPEED);
		ArrayList<String> names = new ArrayList<>();
		names.add(PlayerSettingValue.SpeedOption.DOUBLESPEED.getLabel());
		names.add(PlayerSettingValue.SpeedOption.HIGHSPEED.getLabel());
		names.add(PlayerSettingValue.SpeedOption.MIDSPEED.getLabel());
		names.add(PlayerSettingValue.SpeedOption.LOWSPEED.getLabel());
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.speed_menu, names);
		adapter.setDropDownViewResource(R.layout.sprin_drop);
		speedSpinner.setAdapter(adapter);
		speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each case pauses, stores the chosen rate through ProperyUtil.setSpeed and starts
				// the player again. As a result, picking a speed also resumes a paused clip.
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
				// Any selection clears the touch flag and toggles the control bar, just as a tap
				// in the video area would.
				spinnerTouched = false;
				if (bottomLayout.getVisibility() == View.VISIBLE) {
					hideControls();
				} else {
					showControls();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spinnerTouched = false;
			}
		});
		speedSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP is passed to the spinner and marks it as touched. Returning false
				// for the other actions leaves them to the spinner's normal handling.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					spinnerTouched = true;
					return v.onTouchEvent(event);
				}
				return false;
			}
		});
		// Preselects position 3, which is LOWSPEED.
		speedSpinner.setSelection(3);
		// Below API 23 the speed choice is hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			speedSpinner.setVisibility(View.GONE);
		}
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// A tap that comes after the spinner was touched only clears the flag while the
				// spinner is shown. This way, closing the dropdown does not also toggle the bar.
				if (isTouchInVideoArea(event)) {
					if (spinnerTouched) {
						if (speedSpinner.isShown()) {
							spinnerTouched = false;
						}
					} else if (bottomLayout.getVisibility() == View.VISIBLE) {
						hideControls();
					} else {
						showControls();
					}
				}
				return super.onSingleTapConfirmed(event);
			}

			@Override
			public boolean onScroll(MotionEvent firstEvent, MotionEvent secondEvent, float deltaX, float deltaY) {
				// Drags act only while the bar is hidden and the motion is mostly vertical: the
				// horizontal step must be under scrollThreshold and the vertical step must exceed
				// 3 px. A positive deltaY means the finger moved up since the previous scroll
				// event, which raises the value by 0.01.
				if (bottomLayout.getVisibility() != View.VISIBLE && secondEvent.getAction() == MotionEvent.ACTION_MOVE) {
					viewWidth = videoView.getWidth();
					if (Math.abs(deltaX) < scrollThreshold) {
						if (viewWidth / 2 < secondEvent.getX()) {
							if (deltaY > 3.0f) {
								// The volume is shown in hundredths. For example, a volume of 0.50
								// plus one step shows about 51 in the center indicator.
								float volume = videoView.getVolume() + 0.01f;
								showCenterIndicator((int) (volume * 100.0f), true);
								videoView.setVolume(volume);
							} else if (deltaY < -3.0f) {
								float volume = videoView.getVolume() - 0.01f;
								showCenterIndicator((int) (volume * 100.0f), true);
								videoView.setVolume(volume);
							}
						} else if (deltaY > 3.0f) {
							// The 0.99 and 0.01 guards keep brightness within 0..1 after one step.
							// savedBrightness mirrors each change so that the level carries over
							// to the next time this screen is shown.
							if (windowParams.screenBrightness <= 0.99f) {
								windowParams.screenBrightness += 0.01f;
								savedBrightness = windowParams.screenBrightness;
								getWindow().setAttributes(windowParams);
								showCenterIndicator((int) (windowParams.screenBrightness * 100.0f), false);
							}
						} else if (deltaY < -3.0f) {
							if (windowParams.screenBrightness >= 0.01f) {
								windowParams.screenBrightness -= 0.01f;
								savedBrightness = windowParams.screenBrightness;
								getWindow().setAttributes(windowParams);
								showCenterIndicator((int) (windowParams.screenBrightness * 100.0f), false);
							}
						}
					}
				}
				// Every scroll is reported as consumed, so dispatchTouchEvent stops it before it
				// reaches the views.
				return true;
			}
		});

		//동영상 view 셋팅과 url설정
            if (movieUrl != null && movieUrl.length() > 0) {
                Log.e(getLocalClassName(), movieUrl);
                // Any exception thrown by parsing, the database or the player ends the screen
                // through the catch below.
                try {
                    Uri uri = Uri.parse(movieUrl);
                    this.movieUrl = movieUrl;
                    this.movieKey = uri + "";
                    this.videoView = findViewById(R.id.videoview);
                    this.videoView.setVideoURI(uri);
                    this.videoView.requestFocus();
                    // Resume order: a static resumeSeconds above 1 wins, and it is in seconds, so
                    // 5 seeks to 5000 ms. Otherwise a stored row decides the start point, and with
                    // no row the clip starts from zero.
                    if (resumeSeconds > 1) {
                        this.videoView.seekTo(resumeSeconds * 1000);
                        this.videoView.start();
                    } else if (this.dbHelper.countMovie(this.movieKey + "") == 0) {
                        this.videoView.start();
                    } else {
                        Cursor cursor = this.dbHelper.fetchMovie(this.movieKey + "");
                        int savedDuration = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_all")));
                        int savedPosition = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_num")));
                        cursor.close();
                        // A row whose saved position equals its saved duration is a finished clip
                        // and restarts from the beginning. Any other position is resumed; for
                        // example, 120000 of 600000 ms seeks to 2:00.
                        if (savedPosition == savedDuration) {
                            this.videoView.start();
                        } else {
                            this.videoView.seekTo(savedPosition);
                            this.videoView.start();
                        }
                    }
                    this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // A time-out (in extra) and a server death (in what or extra) both save
                        // the last known position and then send the user home. The saved values
                        // come from playbackPosition and playbackDuration, which are refreshed only
                        // while playing. The score is the position on the 0..60 scale used
                        // elsewhere, and a saved score is never lowered.
                        if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                            // Reopened because the BACK and completion paths close the helper. A
                            // failure to open is ignored.
                            try {
                                MovieView.this.dbHelper.open();
                            } catch (Exception e) {
                            }
                            if (!Main.isPreview) {
                                int position = MovieView.this.playbackPosition;
                                int duration = MovieView.this.playbackDuration;
                                // Example: 300000 of 600000 ms gives 300000*60/600000 = 30. A zero
                                // duration, which happens when no poll has run during playback,
                                // gives a score of 0.
                                int complete = duration > 0 ? Math.min((position * 60) / duration, 60) : 0;
                                if (MovieView.this.dbHelper.countMovie(MovieView.this.movieKey + "") == 0) {
                                    MovieView.this.dbHelper.insertMovie(MovieView.this.movieKey, duration + "", position + "", complete + "");
                                } else {
                                    Cursor cursor = MovieView.this.dbHelper.fetchMovie(MovieView.this.movieKey + "");
                                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                                    int savedPosition = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_num")));
                                    int saved = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_complete")));
                                    // Only a later position overwrites the row, and the score then
                                    // becomes the larger of the old and new values. An earlier
                                    // position leaves the whole row untouched.
                                    if (position > savedPosition) {
                                        MovieView.this.dbHelper.updateMovie(id, MovieView.this.movieKey, duration + "", position + "", Math.max(saved, complete) + "");
                                    }
                                    cursor.close();
                                }
                            }
                            // Closed before the dialog is shown. The dialog cannot be cancelled,
                            // and its button leads to onHome.
                            MovieView.this.dbHelper.close();
                            new AlertDialog.Builder(MovieView.this).setIcon(R.drawable.alert_dialog_icon).setTitle("알림").setMessage("일시적으로 서버가 불안정하여 학습을 진행할 수 없습니다.\n잠시 후 다시 실행해 주세요.\n").setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    MovieView.this.onHome(null);
                                }
                            }).setCancelable(false).show();
                            return true;
                        } else if (extra != MediaPlayer.MEDIA_ERROR_SERVER_DIED && what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                            if (extra != MediaPlayer.MEDIA_ERROR_IO) {
                                return true;
                            }
                            // For an I/O error the same URL is reloaded, and playback resumes at the last
                            // polled position.
                            MovieView.this.videoView.setVideoURI(Uri.parse(MovieView.this.movieUrl));
                            MovieView.this.videoView.requestFocus();
                            MovieView.this.videoView.seekTo(MovieView.this.playbackPosition);
                            MovieView.this.videoView.start();
                            // Posts a new polling message after the reload so the bar catches up
                            // again.
                            MovieView.this.progressHandler.sendEmptyMessageDelayed(0, 200);
                            return true;
                        } else {
                            try {
                                MovieView.this.dbHelper.open();
                            } catch (Exception e) {
                            }
                            // Same save as in the time-out branch: insert when no row exists,
                            // otherwise update only when the position is later.
                            if (!Main.isPreview) {
                                int position = MovieView.this.playbackPosition;
                                int duration = MovieView.this.playbackDuration;
                                int complete = duration > 0 ? Math.min((position * 60) / duration, 60) : 0;
                                if (MovieView.this.dbHelper.countMovie(MovieView.this.movieKey + "") == 0) {
                                    MovieView.this.dbHelper.insertMovie(MovieView.this.movieKey, duration + "", position + "", complete + "");
                                } else {
                                    Cursor cursor = MovieView.this.dbHelper.fetchMovie(MovieView.this.movieKey + "");
                                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                                    int savedPosition = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_num")));
                                    int saved = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_complete")));
                                    if (position > savedPosition) {
                                        MovieView.this.dbHelper.updateMovie(id, MovieView.this.movieKey, duration + "", position + "", Math.max(saved, complete) + "");
                                    }
                                    cursor.close();
                                }
                            }
                            MovieView.this.dbHelper.close();
                            new AlertDialog.Builder(MovieView.this).setIcon(R.drawable.alert_dialog_icon).setTitle("알림").setMessage("일시적으로 서버가 불안정하여 학습을 진행할 수 없습니다.\n잠시 후 다시 실행해 주세요.\n").setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    MovieView.this.onHome(null);
                                }
                            }).setCancelable(false).show();
                            return true;
                        }
                    }
                });
                this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // From here on, seek bar progress is in milliseconds. For example, 754000
                        // ms shows as " / 12:34".
                        MovieView.this.totalDuration = mediaPlayer.getDuration();
                        Log.e("LorralioActivity", "[onPrepared getDuration]============ " + MovieView.this.totalDuration + "\n");
                        MovieView.this.seekBar.setMax(MovieView.this.totalDuration);
                        MovieView.this.seekBar.setProgress(0);
                        String totalTime = MovieView.this.formatTime(MovieView.this.totalDuration / 1000);
                        MovieView.this.totalTimeText.setText(" / " + totalTime);
                        MovieView.this.currentTimeText.setText("00:00");
                    }
                });
                this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // On completion the play button's background is replaced by the replay
                        // image.
                        MovieView.this.playButton.setBackground(MovieView.this.getResources().getDrawable(R.drawable.replay));
                        int count = MovieView.this.dbHelper.countMovie(MovieView.this.movieKey + "");
                        if (count == 0) {
                            // With no row, the full duration is stored as both length and
                            // position, and the score comes to 60.
                            int score = (MovieView.this.videoView.getDuration() * 60) / MovieView.this.videoView.getDuration();
                            MovieView.this.dbHelper.insertMovie(MovieView.this.movieKey, "" + MovieView.this.videoView.getDuration(), "" + MovieView.this.videoView.getDuration(), "" + (score > 60 ? 60 : score));
                        } else {
                            Cursor cursor = MovieView.this.dbHelper.fetchMovie(MovieView.this.movieKey + "");
                            long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                            String savedScoreText = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_complete"));
                            String savedPositionText = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_num"));
                            cursor.close();
                            int savedScore = Integer.parseInt(savedScoreText);
                            int savedPosition = Integer.parseInt(savedPositionText);
                            // Both values are the clip length, so playedDuration equals
                            // fullDuration and the score works out to 60.
                            int playedDuration = MovieView.this.videoView.getDuration();
                            int fullDuration = MovieView.this.videoView.getDuration();
                            int score = (playedDuration * 60) / fullDuration;
                            // The stored position moves to the end only if it was not already past
                            // the end. The stored score is never lowered, and either value is
                            // capped at 60.
                            if (savedPosition <= playedDuration) {
                                if (savedScore >= score) {
                                    if (savedScore > 60) {
                                        savedScore = 60;
                                    }
                                    MovieView.this.dbHelper.updateMovie(id, MovieView.this.movieKey, "" + fullDuration, "" + playedDuration, "" + savedScore);
                                } else {
                                    MovieView.this.dbHelper.updateMovie(id, MovieView.this.movieKey, "" + fullDuration, "" + playedDuration, "" + (score > 60 ? 60 : score));
                                }
                            } else if (savedScore >= score) {
                                if (savedScore > 60) {
                                    savedScore = 60;
                                }
                                MovieView.this.dbHelper.updateMovie(id, MovieView.this.movieKey, "" + fullDuration, "" + savedPosition, "" + savedScore);
                            } else {
                                MovieView.this.dbHelper.updateMovie(id, MovieView.this.movieKey, "" + fullDuration, "" + savedPosition, "" + (score > 60 ? 60 : score));
                            }
                        }
                        // Written before ProgressSyncTask starts. onDestroy resets it to 1 once
                        // the screen closes.
                        MovieView.resumeSeconds = MovieView.this.videoView.getCurrentPosition() / 1000;
                        new ProgressSyncTask().execute();
                        MovieView.this.dbHelper.close();
                        // After release the view is set to null, which ends the progress loop and
                        // makes onDestroy skip a second release.
                        MovieView.this.videoView.releasePlayer();
                        MovieView.this.videoView.invalidate();
                        MovieView.this.videoView = null;
                        // Static flags on LorralioActivity, set here for code outside this class
                        // to read. BACK also sets refreshNeeded.
                        LorralioActivity.refreshNeeded = true;
                        LorralioActivity.syncMode = "N";
                        MovieView.this.showFinishDialog();
                    }
                });
                progressHandler.sendEmptyMessageDelayed(0, 200);
            } catch (Exception e) {
                e.printStackTrace();
                // Any setup failure closes the screen without showing a message.
                finish();
            }
        } else {
            // Reached when the URL is missing or empty.
            Toast.makeText(this, "재생할 동영상의 링크를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The database is closed again here even if a save path already closed it. The player and
		// the position tick go with the screen. The static resume state is reset so the next clip
		// starts fresh.
		super.onDestroy();
		this.dbHelper.close();
		// Null when completion or BACK has already released the player.
		if (this.videoView != null) {
			this.videoView.releasePlayer();
		}
		this.progressHandler.removeCallbacksAndMessages(null);
		resumeSeconds = 1;
		syncMode = "N";
	}


	/**
	 * The bar becomes visible as soon as the animation starts, and the arrows and page area are
	 * hidden at that moment. The arrow layout reappears only when the fade-in ends.
	 */
	private void showControls() {
		Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_fade_in);
		bottomUp.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				MovieView.this.bottomLayout.setVisibility(View.VISIBLE);
				MovieView.this.pageContainer.setVisibility(View.GONE);
				MovieView.this.arrowRightButton.setVisibility(View.GONE);
				MovieView.this.arrowLeftButton.setVisibility(View.GONE);
				MovieView.this.arrowLeftText.setVisibility(View.GONE);
				MovieView.this.arrowRightText.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				MovieView.this.arrowLayout.setVisibility(View.VISIBLE);
			}
		});
		this.bottomLayout.startAnimation(bottomUp);
	}


	/**
	 * Works as the reverse of showControls: the arrows go at once, but the bar is set to GONE only
	 * after the fade-out. Until then, tap toggles still find the bar VISIBLE.
	 */
	private void hideControls() {
		Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_fade_out);
		bottomDown.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				MovieView.this.arrowLayout.setVisibility(View.GONE);
				MovieView.this.pageContainer.setVisibility(View.GONE);
				MovieView.this.arrowRightButton.setVisibility(View.GONE);
				MovieView.this.arrowLeftButton.setVisibility(View.GONE);
				MovieView.this.arrowLeftText.setVisibility(View.GONE);
				MovieView.this.arrowRightText.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				MovieView.this.bottomLayout.setVisibility(View.GONE);
			}
		});

		this.bottomLayout.startAnimation(bottomDown);
	}


	/**
	 * The dialog cannot be cancelled, so its button, which finishes the screen, is the only way
	 * out.
	 */
	public void showFinishDialog() {
		new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setCancelable(false).setTitle("알림").setMessage("동영상 재생이 완료되었습니다.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MovieView.this.finish();
			}
		}).show();
	}


	/**
	 * Returns true when the call comes within 500 ms of the previous one, and updates the stored
	 * time either way. Example: presses at 1000, 1300 and 1900 ms give false, true and false,
	 * because 1900-1300 is 600.
	 */
	public static boolean isRapidRepeat() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < 500) {
			lastClickTime = now;
			return true;
		}
		lastClickTime = now;
		return false;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys, and a BACK within 500 ms of the last press, are not
		// consumed here.
		if (keyCode != KeyEvent.KEYCODE_BACK || isRapidRepeat()) {
			return false;
		}

		// Saves progress in the same row layout used by the other exits: duration, position and a
		// score from 0 to 60.
		int count = this.dbHelper.countMovie(this.movieKey + "");

		if (count == 0) {
			int currentPosition = this.videoView.getCurrentPosition();
			int duration = this.videoView.getDuration();
			// Example: 540000 of 600000 ms gives 54. A score above 55, such as 57 for 570000 ms,
			// counts as watched and stores position 0, so the next time the clip opens it starts
			// from the beginning.
			int score = (currentPosition * 60) / duration;
			if (score > 60) {
				score = 60;
			}

			if (score > 55) {
				this.dbHelper.insertMovie(this.movieKey, "" + duration, "0", "" + score);
			} else {
				this.dbHelper.insertMovie(this.movieKey, "" + duration, "" + currentPosition, "" + score);
			}
		} else if (count > 0) {
			Cursor cursor = this.dbHelper.fetchMovie(this.movieKey + "");
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
			String savedScoreText = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_complete"));
			String savedPositionText = cursor.getString(cursor.getColumnIndexOrThrow("movie_replay_time_num"));

			cursor.close();
			int savedScore = Integer.parseInt(savedScoreText);
			int savedPosition = Integer.parseInt(savedPositionText);
			int currentPosition = this.videoView.getCurrentPosition();
			int duration = this.videoView.getDuration();
			int score = (currentPosition * 60) / duration;
			// When the viewer is at or past the stored position, the current position is stored
			// (as 0 once the score passes 55) with the larger of the old and new scores, capped at
			// 60. Otherwise the stored position is kept.
			if (savedPosition <= currentPosition) {
				if (savedScore >= score) {
					if (savedScore > 60) {
						savedScore = 60;
					}
					if (score > 55) {
						currentPosition = 0;
					}
					this.dbHelper.updateMovie(id, this.movieKey, "" + duration, "" + currentPosition, "" + savedScore);
				} else {
					int cappedScore = score > 60 ? 60 : score;
					if (cappedScore > 55) {
						currentPosition = 0;
					}
					this.dbHelper.updateMovie(id, this.movieKey, "" + duration, "" + currentPosition, "" + cappedScore);
				}
			} else if (savedScore >= score) {
				if (savedScore > 60) {
					savedScore = 60;
				}
				this.dbHelper.updateMovie(id, this.movieKey, "" + duration, "" + savedPosition, "" + savedScore);
			} else {
				if (score > 60) {
					score = 60;
				}
				this.dbHelper.updateMovie(id, this.movieKey, "" + duration, "" + savedPosition, "" + score);
			}
		} else {
			return false;
		}
		// Read before the release, because the view is set to null below.
		resumeSeconds = this.videoView.getCurrentPosition() / 1000;

		new ProgressSyncTask().execute();
		this.dbHelper.close();
		this.videoView.releasePlayer();
		this.videoView.invalidate();
		this.videoView = null;
		refreshNeeded = true;
		finish();

		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector first. Scrolls are consumed there and never
		// reach the views, while taps still pass through.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Hours appear only when they are nonzero: 3725 s gives 01:02:05, and 125 s gives 02:05.
	 */
	private String formatTime(int totalSeconds) {
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds % 3600) / 60;
		int seconds = totalSeconds % 60;
		DecimalFormat formatter = new DecimalFormat("00");
		if (hours > 0) {
			return formatter.format((long) hours) + ":" + formatter.format((long) minutes) + ":" + formatter.format((long) seconds);
		}
		return formatter.format((long) minutes) + ":" + formatter.format((long) seconds);
	}

	/**
	 * Chooses pause or resume from the player's actual state, not from the button's image.
	 */
	public void onPlayClick(View view) {
		if (this.videoView.isPlaying()) {
			pauseMovie();
		} else {
			resumeMovie();
		}
	}

	/**
	 * Passes on the current state, so after the 10-second step the clip either keeps playing or
	 * stays paused.
	 */
	public void onBeforeClick(View view) {
		if (this.videoView.isPlaying()) {
			rewind("play", 10000);
		} else {
			rewind("pause", 10000);
		}
	}

	public void onNextClick(View view) {
		if (this.videoView.isPlaying()) {
			fastForward("play", 10000);
		} else {
			fastForward("pause", 10000);
		}
	}

	/**
	 * Example: at 4000 ms, a 10000 ms rewind asks the player to seek to -6000 ms.
	 */
	public void rewind(String currentState, int seekTime) {
		int current = this.videoView.getCurrentPosition() - seekTime;
		if ("play".equals(currentState)) {
			seekAndPlay(current);
		} else {
			seekAndRefresh(current);
		}
	}

	/**
	 * Example: at 30000 ms, a 10000 ms step seeks to 40000 ms.
	 */
	public void fastForward(String currentState, int seekTime) {
		int current = this.videoView.getCurrentPosition() + seekTime;
		if ("play".equals(currentState)) {
			seekAndPlay(current);
		} else {
			seekAndRefresh(current);
		}
	}

	/**
	 * Pausing also hides the 10-second buttons, and resumeMovie shows them again.
	 */
	public void pauseMovie() {
		this.playPauseDrawable.startTransition(200);
		this.rewindButton.setVisibility(View.GONE);
		this.forwardButton.setVisibility(View.GONE);
		this.videoView.pause();
	}

	/**
	 * Posts another polling message so that the seek bar and time label update after resume.
	 */
	public void resumeMovie() {
		this.playPauseDrawable.reverseTransition(200);
		this.rewindButton.setVisibility(View.VISIBLE);
		this.forwardButton.setVisibility(View.VISIBLE);
		this.videoView.start();
		this.progressHandler.sendEmptyMessageDelayed(0, 200);
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// While syncMode is "Y", a drag only logs and the player does not seek. Otherwise
			// playback jumps to the point where the thumb was dropped, which is already in ms.
			if (LorralioActivity.syncMode.equals("Y")) {
				Log.e("testtest", "current_int : " + videoView.getCurrentPosition() + "   progress: " + seekBar.getProgress());
			} else {
				seekAndPlay(seekBar.getProgress());
			}
		}
	};

	/**
	 * Pauses, seeks and starts again. From API 26 the media view's seekToExact is used; below
	 * that, the plain seekTo.
	 */
	private void seekAndPlay(int seekTime) {
		Log.e("LorralioActivity", "doSyncMovie " + seekTime);

		this.videoView.pause();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.videoView.seekToExact(seekTime);
		} else {
			this.videoView.seekTo(seekTime);
		}

		this.videoView.start();
		this.progressHandler.sendEmptyMessageDelayed(0, 200);
	}


	/**
	 * Seeks while paused and then updates the bar, the time label and the saved position right
	 * away, because the poll updates them only during playback.
	 */
	private void seekAndRefresh(int seekTime) {
		Log.e("LorralioActivity", "doSyncMovie " + seekTime);

		this.videoView.pause();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.videoView.seekToExact(seekTime);
		} else {
			this.videoView.seekTo(seekTime);
		}

		int currentPos = this.videoView.getCurrentPosition();
		this.seekBar.setProgress(currentPos);
		this.playbackPosition = currentPos;
		this.playbackDuration = this.videoView.getDuration();
		int currentSeconds = currentPos / 1000;
		String currentTime = formatTime(currentSeconds);
		this.currentTimeText.setText(currentTime);
	}

	private void showCenterIndicator(int value, boolean isVolume) {
		// Alpha is restored at once because hideCenterIndicator fades the layout to 0 but leaves
		// it VISIBLE.
		centerLayout.animate().alpha(1.0f).setDuration(0);
		centerLayout.setVisibility(View.VISIBLE);
		if (isVolume) {
			volumeIcon.setVisibility(View.VISIBLE);
			brightnessIcon.setVisibility(View.GONE);
		} else {
			volumeIcon.setVisibility(View.GONE);
			brightnessIcon.setVisibility(View.VISIBLE);
		}
		centerText.setText(Integer.toString(value));
		centerHideHandler.removeMessages(0);
		// Restarting the 700 ms timer keeps the indicator on screen while the drag continues.
		centerHideHandler.sendEmptyMessageDelayed(0, 700);
	}

	/**
	 * Only fades the layout out. It stays VISIBLE at alpha 0 until showCenterIndicator brings it
	 * back.
	 */
	private void hideCenterIndicator() {
		centerLayout.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});
	}

	/**
	 * Excludes fixed margins in raw screen pixels: 100 px on the right and at the top, 190 px at
	 * the bottom. On a 1080x1920 screen, a tap counts when 0 < x < 980 and 100 < y < 1730.
	 */
	@Override
	public boolean isTouchInVideoArea(MotionEvent event) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int maxX = metrics.widthPixels - 100;
		int maxY = metrics.heightPixels - 190;
		return event.getRawX() > 0.0f && event.getRawX() < maxX && event.getRawY() > 100.0f && event.getRawY() < maxY;
	}
}
