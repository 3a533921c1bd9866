package com.dratavia.taotao.english.singleactivity

import android.content.Context
import android.net.Uri
import android.view.View
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.Player
import com.dratavia.taotao.english.extensions.isVisible

/**
 * Wraps a single player; before createPlayerView or after release, calls do nothing and getters
 * return zero or false.
 */
class ExoVideoPlayer(val listener: PlayerListener) : VideoPlayer {

    private var player: SimpleExoPlayer? = null
    private var playerView: PlayerView? = null

    override fun isPlaying(): Boolean {
        return player?.getPlayWhenReady() == true
    }

    override fun createPlayerView(originUrl : String,context: Context, subtitle: Boolean): View {
        // The subtitle URL swaps ".mp4" for ".srt", so "a/b.mp4" becomes "a/b.srt"; every
        // occurrence is replaced.
        val subtitleUrl = originUrl.replace(".mp4",".srt")
        //初始化 player
        val source = if (originUrl.endsWith(".mp4"))ExtractorMediaSource.Factory(Mp4VideoDataSourceFactory).createMediaSource(Uri.parse(originUrl))
        else HlsMediaSource.Factory(HlsVideoDataSourceFactory).createMediaSource(Uri.parse(originUrl))
        val subtitleSource = if(subtitle){
            val subtitleFormat = Format.createTextSampleFormat(null, "application/x-subrip", 1, null)
            SingleSampleMediaSource.Factory(SubtitleDataSourceFactory).createMediaSource(Uri.parse(subtitleUrl), subtitleFormat, -9223372036854775807L)
        }else null
        // The subtitle source is attached only when subtitle is true.
        val mediaSource = if(subtitleSource != null) MergingMediaSource(source, subtitleSource) else source
        val renderersFactory = DefaultRenderersFactory(context)
        val trackSelector = DefaultTrackSelector()
        val loadControl = DefaultLoadControl()
        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl)
        val playerView = PlayerView(context)
        this.playerView = playerView
        // Built-in controls are hidden; playback is driven only through play, pause and
        // seekToPercent.
        playerView.useController = false
        playerView.subtitleView.setStyle(
                com.google.android.exoplayer2.text.CaptionStyleCompat(
                    0xFFFFFFFF.toInt(),
                    0,
                    0,
                    1,
                    0xFF000000.toInt(),
                    null
                )
        )
        playerView.player = player
        player?.addListener(playerListener)
        player?.prepare(mediaSource)
        return playerView
    }

    override fun play() {
        player?.setPlayWhenReady(true)
    }

    override fun pause() {
        player?.setPlayWhenReady(false)
    }

    override fun release() {
        // The listener is removed before teardown, so a released wrapper forwards no more events.
        player?.removeListener(playerListener)
        player?.stop()
        player?.release()
        player = null
        playerView = null
    }

    private val playerListener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Only buffering and ready are forwarded; other states are ignored.
            when (playbackState) {
                // buffering
                2 -> {
                    listener.onBufferingChanged(true)
                }
                // ready
                3 -> {
                    listener.onBufferingChanged(false)
                    listener.onReady()
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            listener.onError()
        }

    }

    private object SubtitleDataSourceFactory : DataSource.Factory {
        override fun createDataSource(): DataSource = com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory("user-agent").createDataSource()

    }

    private object Mp4VideoDataSourceFactory : DataSource.Factory {
        override fun createDataSource(): DataSource = com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory("user-agent").createDataSource()

    }

    private object HlsVideoDataSourceFactory : HlsDataSourceFactory {
        override fun createDataSource(dataType: Int): DataSource = com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory("user-agent").createDataSource()

    }

    override fun getDuration()= player?.getDuration() ?: 0L

    override fun getCurrentPosition(): Long = player?.let {
        it.getCurrentPosition()
    } ?: 0L

    override fun seekToPercent(percent: Int) {
        player?.run {
            // The target scales the duration: 40000 ms at 50 gives 20000
            // ms.
            seekTo(getDuration() * percent / 100)
        }
    }

    override fun setSubtitleVisible(visible: Boolean) {
        playerView?.run {
            subtitleView?.run {
                isVisible(visible)
            }
        }
    }
}
