/*
 * Keeps named speech engines in a map. Each event (start, audio chunk, WAV file, recognized text,
 * cancel) is sent to all of them while holding the manager's lock. Subclasses drive it through the
 * protected methods and report volume and timing to optional listeners.
 */
package com.dratavia.taotao.english.speech

import java.util.HashMap

open class SpeechEngineManager {
    private val engines = HashMap<String, SpeechEngine>()

    // 设置监听时重置计时
    var durationListener: ((Long, Long, Long) -> Unit)?=null
        set(value) {
            running = false
            field = value
            startTime = System.currentTimeMillis()
        }
    protected var running = false
    var startTime = System.currentTimeMillis()

    var volumeListener : ((Int)->Unit)?=null

    protected fun addEngine(name: String, engine: SpeechEngine) {
        // Registering a name that already exists replaces the earlier engine.
        engines[name] = engine
    }

    protected fun getEngineKeys() : List<String>{
        return engines.keys.toList()
    }

    protected fun notifyVolume(volume:Int) {
        volumeListener?.invoke(volume)
    }

    open fun setVadEos(ms : Int) {
    }

    protected fun feedAudio(audio : ByteArray){
        synchronized(this){
            engines.values.forEach { it.feedAudio(audio) }
        }
    }

    protected fun startAll() {
        synchronized(this){
            engines.values.forEach { it.start() }
        }
    }

    protected fun feedFile(wavPath : String){
        synchronized(this){
            engines.values.forEach { it.evaluateFile(wavPath) }
        }
    }

    protected fun releaseAll() {
        synchronized(this){
            engines.values.forEach { it.cancel() }
            engines.clear()
        }
        // Nulling durationListener also passes through its setter, so running is cleared and
        // startTime is reset.
        volumeListener = null
        durationListener = null
    }

    protected fun dispatchText(textASR: String, isFinal: Boolean) {
        synchronized(this){
            engines.values.forEach { it.onText(textASR, isFinal) }
        }
    }
}
