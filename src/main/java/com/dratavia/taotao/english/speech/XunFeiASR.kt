/*
 * Wraps one shared iFlytek cloud SpeechRecognizer, which init sets up for US English plain-text
 * recognition with voice activity detection. Each session records to a new wav file in the cache
 * directory. startRecording begins a session, first stopping an attached audioRecorder if there is
 * one. The recognizer's callbacks then feed volume, audio, duration and text into the inherited
 * SpeechEngineManager members. Alongside the session, a volume stream and a five-second timer
 * decide whether any voice was heard. The per-session flags speechEnded and hasError make sure the
 * final text and file are dispatched once.
 */
package com.dratavia.taotao.english.speech

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.audio.AudioCallback
import com.dratavia.taotao.english.extensions.logError
import com.dratavia.taotao.english.extensions.logInfo
import com.dratavia.taotao.english.extensions.sendLocalBroadcast
import com.dratavia.taotao.english.utils.StorageUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class XunFeiASR : SpeechEngineManager(), InitListener, RecognizerListener, SpeechController {
    companion object {
        /**
         * The instance is created once, on first access, and creating it also builds the
         * recognizer.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XunFeiASR() }
    }

    private var audioPath = ""
    private val recognizer = SpeechRecognizer.createRecognizer(App.getInstance(), this)

    private var recognizedText = ""
    private var audioRecorder:AudioCallback?=null
    /**
     * This is set once the final text and file have been dispatched, and it blocks a second
     * dispatch from onEndOfSpeech.
     */
    private var speechEnded = false

    /**
     * This becomes true once a buffered group of volume readings shows voice, and the silence
     * timer reads it.
     */
    private var volumeReady = false
    private var hasError = false
    private var volumeSubject: PublishSubject<Int>? = null
    private var timeoutTimer: Disposable? = null

    override fun getWavPath(): String {
        return audioPath
    }

    override fun getEngineNames(): MutableList<String> {
        return getEngineKeys().toMutableList()
    }

    override fun registerEngine(key: String, ase: SpeechEngine) {
        addEngine(key,ase)
    }


    override fun onVolumeChanged(volume: Int, data: ByteArray?) {
        // On the first volume callback of a run, the elapsed time since startTime is reported in
        // the first duration slot.
        if (!running) {
            running = true
            durationListener?.invoke(System.currentTimeMillis() - startTime,0, 0)
        }
        notifyVolume(volume)
        if (data != null) feedAudio(data)
        data?.let {
            audioRecorder?.onAudioData(data)
        }
        volumeSubject?.onNext(volume)
    }

    override fun onResult(result: RecognizerResult?, isLast: Boolean) {
        // Partial results are appended until isLast arrives.
        recognizedText += result?.resultString ?: ""
        // On the last result, the second duration slot is filled, text and file are dispatched,
        // and the volume stream and timer are stopped.
        if (isLast) {
            audioRecorder?.onStart()
            durationListener?.invoke(0, System.currentTimeMillis() - startTime, 0)
            dispatchText(recognizedText, true)
            feedFile(audioPath)
            speechEnded = true
            volumeSubject?.onComplete()
            volumeSubject = null
            timeoutTimer?.dispose()
        }
    }

    override fun onBeginOfSpeech() {
        "devuser onBeginOfSpeech".logInfo(AppConfig.logTag)
        // Clearing the text here keeps an earlier session's text out of this one.
        recognizedText = ""
        startAll()
    }

    override fun onEndOfSpeech() {
        // The elapsed time goes in the third duration slot, in every case.
        durationListener?.invoke(0, 0, System.currentTimeMillis() - startTime)

        "devuser onEndOfSpeech".logInfo(AppConfig.logTag)
        // Text and file are dispatched here only on the error path, where no last onResult
        // follows; otherwise the last onResult does it. speechEnded keeps it to once.
        if (!speechEnded && hasError) {
            feedFile(audioPath)
            speechEnded = true
            dispatchText(recognizedText, true)
            volumeSubject?.onComplete()
            volumeSubject = null
        }
        timeoutTimer?.dispose()
        timeoutTimer = null
        volumeSubject = null
    }

    override fun onError(error: SpeechError?) {
        "devuser onError".logInfo(AppConfig.logTag)
        com.orhanobut.logger.Logger.i("讯飞 识别错误:${error?.errorCode} ${error?.errorDescription}")
        "讯飞 识别错误:${error?.errorCode} ${error?.errorDescription}".logError("SPEECH")
        // hasError is set before calling onEndOfSpeech, so that its error branch dispatches
        // whatever text has accumulated. The broadcast carries errorCode under "code" only when an
        // error object exists.
        hasError = true
        onEndOfSpeech()
        error?.let {
            App.getInstance().applicationContext.sendLocalBroadcast(AppConfig.actionXunfeiError, "code" to it.errorCode)
        }
    }

    override fun onInit(code: Int) {}

    override fun clear() {
        recognizer.cancel()
        timeoutTimer?.dispose()
        releaseAll()
    }

    override fun startRecording() {
        // With a recorder attached, listening starts only from that recorder's onStop callback.
        if(audioRecorder == null){
            startListening()
        }else{
            audioRecorder?.onStop {
                startListening()
            }
        }
    }

    private fun startListening() {
        speechEnded = false
        audioPath = StorageUtils.cacheDirPath + System.currentTimeMillis() + ".wav"
        // The recognizer writes its audio to this path, and the same path is later handed to
        // feedFile.
        recognizer.setParameter("asr_audio_path", audioPath)
        recognizer.startListening(this)
        hasError = false
        volumeReady = false
        volumeSubject = PublishSubject.create()
        // buffer(10) groups ten volume readings, and a group passes only when it is full and sums
        // above 5. For example, ten readings of 1 sum to 10 and pass, while ten readings summing
        // to 5 do not. A passing group marks voice as heard on the main thread. If the timer has
        // already flagged an error, it also sends actionNotTellCancel and ends the stream.
        volumeSubject?.buffer(10)?.filter { it.size > 9&&it.sum()>5 }?.observeOn(AndroidSchedulers.mainThread())  ?.subscribe({
            volumeReady = true
            if (hasError) {
                LocalBroadcastManager.getInstance(App.getInstance().applicationContext).sendBroadcastSync(Intent(AppConfig.actionNotTellCancel))
                volumeSubject?.onComplete()
                volumeSubject = null
            }
        })
        // Report silence when no voice was heard within five seconds
        timeoutTimer = Observable.timer(5, TimeUnit.SECONDS).subscribe {
            // Fires after five seconds if no group passed and no final result came. It posts the
            // flagging of hasError and the actionNotTell broadcast through App, so a later passing
            // volume group cancels that broadcast and onEndOfSpeech dispatches the text.
            if (!volumeReady&&!speechEnded) {
                App.getInstance().post {
                    hasError = true
                    LocalBroadcastManager.getInstance(App.getInstance().applicationContext).sendBroadcastSync(Intent(AppConfig.actionNotTell))
                }
            }
            // The timer clears its own reference once it has fired.
            timeoutTimer = null
        }
    }

    override fun stopRecording() {
        "devuser stop".logInfo(AppConfig.logTag)
        // The timer and volume stream stop before stopListening, so stopping by hand cannot raise
        // the silence broadcast.
        timeoutTimer?.dispose()
        timeoutTimer = null
        volumeSubject?.onComplete()
        volumeSubject = null
        recognizer.stopListening()
    }

    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {}

    override fun setVadEos(value: Int) {
        // The end-of-speech silence limit, in milliseconds.
        recognizer.setParameter("vad_eos", value.toString())
    }

    init {
        // The parameters are the cloud engine, en_us, plain results, VAD on with vad_bos 4500 and
        // vad_eos 1000, and wav audio. setVadEos can replace the vad_eos value later.
        recognizer.setParameter("cloud_grammar", null)
        recognizer.setParameter("subject", null)
        recognizer.setParameter("result_type", "plain")
        recognizer.setParameter("engine_type", "cloud")
        recognizer.setParameter("language", "en_us")
        recognizer.setParameter("vad_enable", "1")
        recognizer.setParameter("vad_bos", "4500")
        recognizer.setParameter("vad_eos", "1000")
        recognizer.setParameter("asr_ptt", "0")
        recognizer.setParameter("audio_format", "wav")
        recognizer.setParameter("timeout", "2000")
        recognizer.setParameter("net_check", "0")
    }
}
