package com.dratavia.taotao.english.singleactivity

/**
 * Playback events; dispatchLoginChange gets true while buffering, false once ready.
 */
interface PlayerListener {

    fun dispatchLoginChange(set: Boolean)

    fun onError()

    fun onReady()
}
