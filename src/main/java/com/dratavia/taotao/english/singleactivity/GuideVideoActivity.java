package com.dratavia.taotao.english.singleactivity;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.c.a.f;
import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.g.g;
import com.google.android.exoplayer2.g.l;
import com.google.android.exoplayer2.g.n;
import com.google.android.exoplayer2.h.aa;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.j;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.h;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.p;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.w;
import com.google.android.exoplayer2.y;
import com.dratavia.taotao.english.AppConfig;
import com.dratavia.taotao.english.R;
import com.dratavia.taotao.english.utils.PrefsHelper;

/*
    引导视频
 */
public class GuideVideoActivity extends AppCompatActivity {

    private FrameLayout playerContainer;
    private PlayerView playerView;
    private af player;
    private g.a_2 dataSourceFactory;
    private h mediaSource;
    /**
     * Replaced by the "url" extra when the intent carries one.
     */
    private String videoUrl = "https://media.example/Introduction.mp4";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guidevideo);
        // The player is built and started in onCreate, so each new instance of this activity plays
        // from the start.
        initPlayer();
    }

    private void initPlayer() {
        playerContainer = findViewById(R.id.framelayout);
        l bandwidthMeter = new l();
        com.google.android.exoplayer2.trackselection.a_2.a_3 videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.a_2.a_3(bandwidthMeter);
        player = j.a(GuideVideoActivity.this, new DefaultTrackSelector(videoTrackSelectionFactory));
        playerView = new PlayerView(GuideVideoActivity.this);
        // 设置全屏
        playerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // 绑定播放器
        playerView.setPlayer(player);
        playerView.setUseController(true);
        playerContainer.addView(playerView);

        // 根据网址播放视频
        if (getIntent().hasExtra("url")) {
            videoUrl = getIntent().getStringExtra("url");
        }
        f.c(videoUrl);
        dataSourceFactory = new n(GuideVideoActivity.this, aa.a(GuideVideoActivity.this, "exampleapp"), new l());
        m videoSource = new m.a_2(dataSourceFactory).a(Uri.parse((String) videoUrl));
        mediaSource = new h();
        mediaSource.a(videoSource);
        player.a((p) mediaSource);
        player.a(true);
        // Of all these callbacks only the two-argument a(boolean, int) acts, and only on state 4.
        // The rest are empty.
        player.a(new y.b_2() {
            @Override
            public void a() {

            }

            @Override
            public void a_(int i) {

            }

            @Override
            public void a(boolean b, int i) {
                // 4: 播放结束
                if (i == 4) {
                    // The result is set before finish() so the caller receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                    // The flag is written unless the caller passes "guidevideo" = false, since a
                    // missing extra counts as true. The key appends the user id, so the flag is
                    // per user.
                    if (getIntent().getBooleanExtra("guidevideo", true)) {
                        PrefsHelper.INSTANCE.putBoolean("guidevideo" + AppConfig.getUserId(), true);
                    }
                }
            }

            @Override
            public void a(boolean b) {

            }

            @Override
            public void b(int i) {

            }

            @Override
            public void b(boolean b) {

            }

            @Override
            public void a(w playbackParameters) {

            }

            @Override
            public void a(h_2 error) {

            }

            @Override
            public void a(ag timeline, Object manifest, int reason) {

            }

            @Override
            public void a(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.f trackSelections) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The reference is cleared on back, so the null checks in onPause and onResume skip the
        // player while the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (player != null) {
                player.j();
                player.i();
                player = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != player) {
            // onPause and onResume pass false and true to the same a(boolean) call.
            player.a(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != player) {
            player.a(true);
        }
    }
}
