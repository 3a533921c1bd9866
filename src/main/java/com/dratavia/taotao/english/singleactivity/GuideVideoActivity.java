/*
 * Plays a guide video full screen with ExoPlayer and closes itself when the video ends. The player
 * and its PlayerView are built once in onCreate and fed one URL, from the "url" extra or a
 * built-in default. On the end state the activity reports RESULT_OK, finishes, and usually stores
 * a per-user flag in preferences marking the guide as seen. The back key, onDestroy, onPause and
 * onResume share the player field, and each checks it for null because the back key may already
 * have released it.
 */
package com.dratavia.taotao.english.singleactivity;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.logger.Logger;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.dratavia.taotao.english.AppConfig;
import com.dratavia.taotao.english.R;
import com.dratavia.taotao.english.utils.PrefsHelper;

/*
    引导视频
 */
public class GuideVideoActivity extends AppCompatActivity {

    private FrameLayout playerContainer;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private ConcatenatingMediaSource mediaSource;
    /**
     * Default address, used only when the launching intent carries no "url" extra.
     */
    private String videoUrl = "https://media.example/Introduction.mp4";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guidevideo);
        initPlayer();
    }

    private void initPlayer() {
        playerContainer = findViewById(R.id.framelayout);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive selection lets the track selector choose among tracks using the bandwidth
        // measured by this meter.
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
        player = ExoPlayerFactory.newSimpleInstance(GuideVideoActivity.this, new DefaultTrackSelector(videoTrackSelectionFactory));
        playerView = new PlayerView(GuideVideoActivity.this);
        // 设置全屏
        playerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // 绑定播放器
        playerView.setPlayer(player);
        playerView.setUseController(true);
        // The view is added in code to the container from the layout instead of being declared in
        // it.
        playerContainer.addView(playerView);

        // 根据网址播放视频
        if (getIntent().hasExtra("url")) {
            videoUrl = getIntent().getStringExtra("url");
        }
        Logger.i(videoUrl);
        // The factory opens the URL with a user agent built from the app and the given label; the
        // extractor source then reads the container format from the stream.
        dataSourceFactory = new DefaultDataSourceFactory(GuideVideoActivity.this, Util.getUserAgent(GuideVideoActivity.this, "exampleapp"), new DefaultBandwidthMeter());
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl));
        // A concatenating source holding a single item; further sources added to it would play one
        // after another.
        mediaSource = new ConcatenatingMediaSource();
        mediaSource.addMediaSource(videoSource);
        player.prepare(mediaSource);
        // Playback starts on its own as soon as enough data is buffered, with no tap needed.
        player.setPlayWhenReady(true);
        // Of all these callbacks only onPlayerStateChanged(boolean, int) acts, and only on state 4.
        // The rest are empty.
        player.addListener(new Player.EventListener() {
            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // 4: 播放结束
                if (playbackState == 4) {
                    setResult(RESULT_OK);
                    finish();
                    // The flag is written unless the caller passes "guidevideo" as false; the key
                    // includes the current user id, so each id keeps its own seen state.
                    if (getIntent().getBooleanExtra("guidevideo", true)) {
                        PrefsHelper.INSTANCE.putBoolean("guidevideo" + AppConfig.getDrataviaId(), true);
                    }
                }
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Releasing here, before the default handling closes the activity, stops audio at once;
        // nulling the field makes the later lifecycle methods skip the player.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers the case where the back key has already released the player.
        if (null != player) {
            // onPause and onResume pass false and true to the same setPlayWhenReady(boolean) call.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != player) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the activity ends by another path than the back key, e.g. after
        // playback completes.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
