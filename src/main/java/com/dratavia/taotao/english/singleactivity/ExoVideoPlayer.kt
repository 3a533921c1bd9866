package com.dratavia.taotao.english.singleactivity

import android.content.Context
import android.net.Uri
import android.view.View
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.af
import com.google.android.exoplayer2.e_2
import com.google.android.exoplayer2.g.g
import com.google.android.exoplayer2.g_2
import com.google.android.exoplayer2.h_2
import com.google.android.exoplayer2.j
import com.google.android.exoplayer2.source.aa
import com.google.android.exoplayer2.source.c.d_2
import com.google.android.exoplayer2.source.c.i
import com.google.android.exoplayer2.source.m
import com.google.android.exoplayer2.source.s
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.y
import com.dratavia.taotao.english.extensions.setVisible

/**
 * Wraps a single player; before createPlayerView or after release, calls do nothing and getters
 * return zero or false.
 */
class ExoVideoPlayer(val listener: PlayerListener) : VideoPlayer {

    private var player: af? = null
    private var playerView: PlayerView? = null

    override fun isPlaying(): Boolean {
        return player?.e() == true
    }

    override fun createPlayerView(originUrl : String,context: Context, subtitle: Boolean): View {
        // The subtitle URL swaps ".mp4" for ".srt", so "a/b.mp4" becomes "a/b.srt"; every
        // occurrence is replaced.
        val url = originUrl.replace(".mp4",".srt")
        //初始化 player
        val source = if (originUrl.endsWith(".mp4"))m.a_2(DefaultDataSourceFactory).a(Uri.parse(originUrl))
        else i.a_2(SubtitleDataSourceFactory).a(Uri.parse(originUrl))
        val subtitleSource = if(subtitle){
            val subtitleFormat = Format.a(null, "application/x-subrip", 1, null)
            aa.a_2(HttpDataSourceFactory).a(Uri.parse(url), subtitleFormat, -9223372036854775807L)
        }else null
        // The subtitle source is attached only when subtitle is true.
        val mediaSource = if(subtitleSource != null) s(source, subtitleSource) else source
        val renderersFactory = g_2(context)
        val trackSelector = DefaultTrackSelector()
        val loadControl = e_2()
        player = j.a(renderersFactory, trackSelector, loadControl)
        val playerView = PlayerView(context)
        this.playerView = playerView
        // Built-in controls are hidden; playback is driven only through play, pause and
        // seekToPercent.
        playerView.useController = false
        playerView.subtitleView.setStyle(
                com.google.android.exoplayer2.f.a_2(
                    0xFFFFFFFF.toInt(),
                    0,
                    0,
                    1,
                    0xFF000000.toInt(),
                    null
                )
        )
        playerView.player = player
        player?.a(playerListener)
        player?.a(mediaSource)
        return playerView
    }

    override fun play() {
        player?.a(true)
    }

    override fun pause() {
        player?.a(false)
    }

    override fun release() {
        // The listener is removed before teardown, so a released wrapper forwards no more events.
        player?.b(playerListener)
        player?.j()
        player?.i()
        player = null
        playerView = null
    }

    private val playerListener = object : y.a_2() {
        override fun a(playWhenReady: Boolean, playbackState: Int) {
            // Only buffering and ready are forwarded; other states are ignored.
            when (playbackState) {
                // buffering
                2 -> {
                    listener.dispatchLoginChange(true)
                }
                // ready
                3 -> {
                    listener.dispatchLoginChange(false)
                    listener.onReady()
                }
            }
        }

        override fun a(error: h_2) {
            listener.onError()
        }

    }

    private object HttpDataSourceFactory : g.a_2 {
        override fun a(): g = com.google.android.exoplayer2.g.p("user-agent").b()

    }

    private object DefaultDataSourceFactory : g.a_2 {
        override fun a(): g = com.google.android.exoplayer2.g.p("user-agent").b()

    }

    private object SubtitleDataSourceFactory : d_2 {
        override fun a(p0: Int): g = com.google.android.exoplayer2.g.p("user-agent").b()

    }

    override fun getDuration()= player?.o() ?: 0L

    override fun getCurrentPosition(): Long = player?.let {
        it.n()
    } ?: 0L

    override fun seekToPercent(percent: Int) {
        player?.run {
            // The target scales the current position, not the duration: 40000 ms at 50 gives 20000
            // ms.
            a(n() * percent / 100)
        }
    }

    override fun setSubtitleVisible(visible: Boolean) {
        playerView?.run {
            subtitleView?.run {
                setVisible(this, visible)
            }
        }
    }
}
