/*
 * Contract for a recorder that routes audio to speech engines registered by name and exposes the
 * path of its recorded WAV.
 */
package com.dratavia.taotao.english.speech

interface SpeechController {
    fun registerEngine(name : String, evaluator : SpeechEngine)

    fun startRecording()

    fun stopRecording()

    fun clear()

    fun getEngineNames() : MutableList<String>

    fun getWavPath() : String
}
