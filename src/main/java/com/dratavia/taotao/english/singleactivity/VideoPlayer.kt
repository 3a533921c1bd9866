package com.dratavia.taotao.english.singleactivity

import android.content.Context
import android.view.View

/**
 * Playback contract; createPlayerView builds the view that the other calls then act on.
 */
interface VideoPlayer {

    fun isPlaying() : Boolean

    fun createPlayerView(url: String, context: Context, subtitle: Boolean): View

    fun play()

    fun pause()

    fun release()

    fun getDuration(): Long

    fun getCurrentPosition(): Long

    fun seekToPercent(percent:Int)

    fun setSubtitleVisible(visible: Boolean)
}
