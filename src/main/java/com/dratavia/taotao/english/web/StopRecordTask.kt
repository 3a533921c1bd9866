package com.dratavia.taotao.english.web

import com.c.a.f
import com.dratavia.taotao.english.audio.AudioPlayer

internal object StopRecordTask : Runnable {
    override fun run() {
        f.c("绘本：appStopRecord")
        AudioPlayer.getInstanceHolder().stop()
    }
}
