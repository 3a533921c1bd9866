/*
 * Lets interval ticks through only while the player exists and is playing; the tick value is
 * ignored.
 */
package com.dratavia.taotao.english.web

import io.reactivex.functions.Predicate
import tv.danmaku.ijk.media.player.IMediaPlayer

class PlayingPredicate(private val player: IMediaPlayer?) : Predicate<Long> {
    override fun test(it: Long): Boolean {
        return player != null && player.isPlaying
    }
}
