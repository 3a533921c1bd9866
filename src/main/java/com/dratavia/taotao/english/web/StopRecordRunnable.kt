package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.speech.SpeechManager

internal object StopRecordRunnable : Runnable {
    override fun run() {
        SpeechManager.getInstance().stop()
    }
}
