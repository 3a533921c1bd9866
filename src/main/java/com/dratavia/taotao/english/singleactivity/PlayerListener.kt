package com.dratavia.taotao.english.singleactivity

/**
 * Playback events; onBufferingChanged gets true while buffering, false once ready.
 */
interface PlayerListener {

    fun onBufferingChanged(buffering: Boolean)

    fun onError()

    fun onReady()
}
