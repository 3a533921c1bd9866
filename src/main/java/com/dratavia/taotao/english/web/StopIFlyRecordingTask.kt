/*
 * Stateless runnable that makes the speech manager handle a timeout, posted to stop iFly
 * recording.
 */
package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.audio.XunSpeechManager

internal object StopIFlyRecordingTask : Runnable {
    override fun run() {
        XunSpeechManager.instance.handleTimeout()
    }
}
