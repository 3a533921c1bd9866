package com.dratavia.taotao.english.speech

interface SpeechEngine {
    /**
     * @param textASR ASR识别的文字
     * @param isFinal true表示最终识别结果
     */
    fun onText(textASR: String, isFinal : Boolean)

    fun feedAudio(audio : ByteArray)

    fun start()

    fun evaluateFile(wavPath : String)

    fun cancel()
}
