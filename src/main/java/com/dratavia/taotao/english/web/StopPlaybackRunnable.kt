/*
 * A stateless runnable that stops AudioPlayer playback when it is run.
 */
package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.audio.AudioPlayer

internal object StopPlaybackRunnable : Runnable {
    override fun run() {
        AudioPlayer.instance.stop()
    }
}
