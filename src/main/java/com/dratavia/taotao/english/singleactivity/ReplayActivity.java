/*
 * Plays a recorded video with IjkMediaPlayer on a TextureRenderView under custom top and bottom
 * control bars. initViews builds and starts preparing the player from the "url" extra, and
 * setListeners wires its callbacks, so the two always run in that order, including when onRestart
 * rebuilds the player. Once prepared, a Handler runnable updates the seek bar and position text
 * every second while playing, and the bars slide in and out on taps and hide themselves after five
 * seconds. Pausing the activity keeps the position if playback was running or paused by the user
 * and finishes the activity otherwise; completion finishes it with RESULT_OK.
 */
package com.dratavia.taotao.english.singleactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.orhanobut.logger.Logger;
import com.dratavia.taotao.english.R;
import com.dratavia.taotao.english.ijkplayer.TextureRenderView;
import com.dratavia.taotao.english.notch.NotchScreen;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放历史录像视频
 */

public class ReplayActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout baseLayout;
    private ConstraintLayout bottomControls, topControls;
    private TextureRenderView renderView;
    private IjkMediaPlayer mediaPlayer;
    // 控制栏标识
    private boolean controlsVisible = true;
    private Handler handler = new Handler();
    /**
     * Milliseconds saved in onPause and applied in onPrepared when the player is rebuilt, so
     * playback continues from the same place.
     */
    private int resumePosition;
    /**
     * Last seek bar progress in milliseconds, applied only when the user lets go of the bar.
     */
    private int seekPosition;
    /**
     * Pending five-second auto-hide timer; disposed when the bars toggle again or the user starts
     * dragging the seek bar.
     */
    private io.reactivex.disposables.Disposable disposable;
    private ImageView backButton;

    private TextView currentPositionText, durationText, titleText, timeText;
    private CheckBox playCheckBox;
    private SeekBar seekBar;
    /**
     * Set by the receiver when the screen turns on; onRestart reads it to tell unlocking apart
     * from other returns, then clears it.
     */
    private boolean screenOn = false;

    private String playUrl = "http://vod.example/replay/playlist_eof.m3u8";

    // 监听亮屏广播
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.e("stu_screenOn", "screenOn");
                screenOn = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);
        // 刘海屏全屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NotchScreen.Companion.setNotchEnabled(ReplayActivity.this, true);
        }
        initViews();
        setListeners();
        // 注册系统锁屏重新解锁监控receiver
        registerScreenReceiver();
    }

    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered for the activity's whole life and unregistered in onDestroy.
        ReplayActivity.this.registerReceiver(screenReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    private void initViews() {
        baseLayout = findViewById(R.id.replay_base);
        bottomControls = findViewById(R.id.replay_control_bottom);
        topControls = findViewById(R.id.replay_control_top);
        currentPositionText = findViewById(R.id.replay_current_position);
        durationText = findViewById(R.id.replay_duration);
        titleText = findViewById(R.id.replay_control_title);
        timeText = findViewById(R.id.replay_control_time);

        Intent replayIntent = getIntent();
        String replay_title = replayIntent.getStringExtra("replay_title");
        String replay_time = replayIntent.getStringExtra("replay_time");
        if (replay_title != null) {
            titleText.setText(replay_title);
        }
        if (replay_time != null) {
            timeText.setText(replay_time);
        }
        // 设置播放url
        if (replayIntent.getStringExtra("url") != null) {
            playUrl = replayIntent.getStringExtra("url");
        }

        backButton = findViewById(R.id.replay_control_back);
        playCheckBox = findViewById(R.id.replay_play);

        // Each call makes a new player; onRestart calls this again after releasing the old one.
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        renderView = findViewById(R.id.replay_surface);
        // A failing data source is only printed; prepareAsync still runs after it.
        try {
            mediaPlayer.setDataSource(this, Uri.parse(playUrl));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Preparation runs in the background and ends in the onPrepared listener attached by
        // setListeners.
        mediaPlayer.prepareAsync();
        seekBar = findViewById(R.id.replay_seekbar);
        // Kept disabled until onPrepared sets the maximum from the duration.
        seekBar.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i("播放视频Activity destory");
        seekBar.setProgress(0);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
        }
        // Stops the progress loop so it does not post again after the activity is gone.
        handler.removeCallbacks(progressUpdater);
        // 注销锁屏重新解锁监控
        ReplayActivity.this.unregisterReceiver(screenReceiver);
    }

    private void setListeners() {
        baseLayout.setOnClickListener(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // Gives the render view the video's pixel size so it can lay out with the right
                // ratio.
                renderView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());

                renderView.setAspectRatio(2);

                // Connects the view's surface to the player so frames are drawn on it.
                renderView.getSurfaceHolder().bindToMediaPlayer(mediaPlayer);
                seekBar.setEnabled(true);
                // The maximum is the duration in milliseconds, so progress values share units with
                // seekTo and formatTime.
                seekBar.setMax((int) mediaPlayer.getDuration());
                durationText.setText(formatTime((int) mediaPlayer.getDuration()));
                // Zero means a fresh start; a saved position from onPause is restored before
                // playback begins.
                if (resumePosition != 0)
                    mediaPlayer.seekTo(resumePosition);
                mediaPlayer.start();
                handler.post(progressUpdater);
                playCheckBox.setEnabled(true);
                playCheckBox.setChecked(false);   // 自动播放
                // Toggles rather than hides: with the bars still visible this hides them, but if
                // the user tapped in the meantime it shows them again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleControls();  // 延迟5秒自动关闭操作条
                    }
                }, 5000);
            }
        });

        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Released and nulled here, so the click, seek and progress code, and the checks
                // in onPause and onDestroy, all skip the player.
                mediaPlayer.release();
                mediaPlayer = null;
                ReplayActivity.this.setResult(RESULT_OK);
                finish();
            }
        });

        playCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    // The CheckBox flips its own checked state on each click, so checked follows
                    // the paused state; onPrepared unchecks it and onPause checks it.
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.pause();
                    else {
                        mediaPlayer.start();
                        // The progress stopped rescheduling while paused.
                        handler.removeCallbacks(progressUpdater);
                        handler.post(progressUpdater);
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for progressUpdater's setProgress calls, so
                // seekPosition and the text follow playback too.
                if (mediaPlayer != null) {
                    seekPosition = progress;
                    currentPositionText.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels the auto-hide so the bars stay up while dragging.
                if (disposable != null)
                    disposable.dispose();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekPosition);
                    // Five seconds after the drag ends, the bars are toggled once more.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toggleControls();
                        }
                    }, 5000);
                }
            }
        });
    }

    /**
     * Reschedules itself every 1000 ms only while the player is playing, so after a pause the loop
     * stops and must be posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    seekBar.setProgress((int) mediaPlayer.getCurrentPosition());
                    currentPositionText.setText(formatTime((int) mediaPlayer.getCurrentPosition()));
                    handler.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Clearing old animations and disposing the old timer first means a quick second tap reverses
     * the slide at once and cancels the pending auto-hide.
     */
    private void toggleControls() { // 用动画实现显示与隐藏之间的切换显示, 通过disposable实现延迟
        bottomControls.clearAnimation();
        topControls.clearAnimation();
        if (disposable != null) {
            disposable.dispose();
        }

        if (controlsVisible) {
            bottomControls.startAnimation(createSlideAnimation(R.anim.slide_bottom_out_self));
            topControls.startAnimation(createSlideAnimation(R.anim.slide_top_out_self));
        } else {
            bottomControls.startAnimation(createSlideAnimation(R.anim.slide_bottom_in_self));
            topControls.startAnimation(createSlideAnimation(R.anim.slide_top_in_self));
            // The timer waits on the io scheduler and delivers on the main thread, where the views
            // may be touched; after five seconds it hides the bars if they are still shown.
            disposable = Observable.timer(5, TimeUnit.SECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onDelayElapsed((Long) o);
                        }

                        public void onDelayElapsed(Long aLong) throws Exception {
                            if (controlsVisible) {
                                toggleControls();
                            }
                        }
                    });
        }
        controlsVisible = !controlsVisible;
    }

    private Animation createSlideAnimation(Integer type) {
        Animation animation = AnimationUtils.loadAnimation(this, type);
        // Fill-after keeps the views at the animation's end position, since their visibility
        // itself is never changed.
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }

    @Override
    public void onClick(View v) {
        toggleControls();
    }

    private String formatTime(int millis) {
        // For 3725000 ms: 3725 s gives 62 minutes and 5 seconds, shown as "62:05"; minutes do not
        // roll over into hours.
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity; the player is then stopped and released, and
        // any exception is ignored.
        super.onBackPressed();
        try {
            handler.removeCallbacks(progressUpdater);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        // Becomes true when the activity should stay open so playback can resume; otherwise it
        // finishes.
        boolean state = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playCheckBox.setChecked(true);
                resumePosition = (int) mediaPlayer.getCurrentPosition();
                seekBar.setProgress(0);
                state = true;
            } else if (playCheckBox.isChecked()) {
                resumePosition = (int) mediaPlayer.getCurrentPosition();
                seekBar.setProgress(0);
                state = true;
            } else {
                // Neither playing nor paused by the user, e.g. still preparing: the player is
                // released, the progress loop stopped, and the activity finished below.
                mediaPlayer.release();
                if (handler != null) {
                    handler.removeCallbacks(progressUpdater);
                }
            }
        }
        if (!state) {
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // Only on API 23, and only when the return was not caused by the screen turning on, the
        // paused player is replaced by a new one; onPrepared then seeks to resumePosition.
        if (mediaPlayer != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            if (!screenOn) {
                mediaPlayer.release();
                initViews();
                setListeners();
            }
        }
        // Cleared so the next restart is judged on its own.
        if (screenOn)
            screenOn = false;
        super.onRestart();
    }
}
