/*
 * Turns recognized text into a result for the callback, together with the expected answer and the
 * shared result parameters. Recording and file evaluation do nothing here.
 */
package com.dratavia.taotao.english.speech

import com.dratavia.taotao.english.bean.VoiceResult
import com.dratavia.taotao.english.utils.JsonWrapper

class CallbackEngine(parentName: String, answer : String, private var callback: ((parentName: String, answer: String, result: VoiceResult, sound: JsonWrapper, isFinal : Boolean) -> Unit)?)
    : AnswerBase(parentName, answer),SpeechEngine {

    override fun onText(textASR: String, isFinal: Boolean) {
        callback?.invoke(parentName, answer, VoiceResult(textASR, answer, 0, null), resultParams(), isFinal)
        // After the first final text the callback is dropped, so any later text produces no
        // report.
        if (isFinal){
            cancel()
        }
    }

    override fun feedAudio(audio: ByteArray) {}

    override fun start() {}

    override fun evaluateFile(wavPath: String) {}

    override fun cancel() {
        callback = null
    }
}
