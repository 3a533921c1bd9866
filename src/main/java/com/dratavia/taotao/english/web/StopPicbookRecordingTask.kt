package com.dratavia.taotao.english.web

import com.c.a.f
import com.dratavia.taotao.english.audio.XunSpeechManager

internal object StopPicbookRecordingTask : Runnable {
    override fun run() {
        f.c("绘本：stopPicbookRecording")
        XunSpeechManager.getLazyInstance().handleTimeout()
    }
}
