/*
 * Stateless runnable that logs and then stops the shared audio player, posted when the page asks
 * to stop a recording.
 */
package com.dratavia.taotao.english.web

import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.audio.AudioPlayer

internal object StopRecordTask : Runnable {
    override fun run() {
        Logger.i("绘本：appStopRecord")
        AudioPlayer.instance.stop()
    }
}
