/*
 * A stateless runnable that stops the speech manager's recording when it is run.
 */
package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.speech.DrataviaSpeechManager

internal object StopRecordRunnable : Runnable {
    override fun run() {
        DrataviaSpeechManager.instance.stop()
    }
}
