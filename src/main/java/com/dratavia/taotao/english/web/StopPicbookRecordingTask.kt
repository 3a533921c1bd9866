/*
 * Stateless runnable that logs the picbook stop and then calls the speech manager's handleTimeout.
 */
package com.dratavia.taotao.english.web

import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.audio.XunSpeechManager

internal object StopPicbookRecordingTask : Runnable {
    override fun run() {
        Logger.i("绘本：stopPicbookRecording")
        XunSpeechManager.instance.handleTimeout()
    }
}
