/*
 * Lets page JavaScript control speech recognition, recording playback and upload through
 * @JavascriptInterface methods. WebView calls these off the main thread, so each method posts its
 * work to a main-looper Handler. Results go back to the page by evaluating script calls through
 * JsBridge.evalScript. Upload and playback start 500 ms after the call. Both stop calls post
 * shared singleton runnables.
 */
package com.dratavia.taotao.english.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.audio.AudioPlayer
import com.dratavia.taotao.english.bean.SpeechCallBackBean
import com.dratavia.taotao.english.bean.SpeechService
import com.dratavia.taotao.english.extensions.printDebug
import com.dratavia.taotao.english.speech.DrataviaSpeechManager
import com.dratavia.taotao.english.utils.JsonWrapper
import java.io.File
import java.util.ArrayList

class ASRBridge(val page: JsBridge) {

    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun asr_startRecording(params: String) {
        handler.post(object : java.lang.Runnable {
            override fun run() {
                val json = JsonWrapper(params)
                val timeOut = System.currentTimeMillis()
                // A missing answers key passes null through to start.
                val answers = json.getList<String>("answers")?.toMutableList()
                val speechServices: ArrayList<SpeechService> = ArrayList()
                // Each AsrList entry becomes a SpeechService with a null second argument. If the
                // key is missing, an empty list is passed.
                val asrList = json.getList<String>("AsrList")
                if (asrList != null) {
                    for (s in asrList) {
                        speechServices.add(SpeechService(s, null))
                    }
                }
                val isStream = json.getBoolean("streamType")
                val vadEos = json.getInt("VAD_eos")

                DrataviaSpeechManager.instance
                    .start(timeOut, { it: SpeechCallBackBean ->
                        AppConfig.isDebug.printDebug(
                            "${it.isFinish} ${it.from} ${it.result}"
                        )
                        val callbackString =
                            """sendResult({"content": ${it.result}, "isFinished":${if (it.isFinish) 1 else 0}})"""
                        Logger.d("sendResult asr_startRecording result = $callbackString")
                        // Streaming forwards every partial result. Otherwise only the finished
                        // result reaches the page.
                        if (isStream) {
                            page.evalScript(callbackString)
                        } else {
                            if (it.isFinish)
                                page.evalScript(callbackString)
                        }
                    }, null, answers, speechServices, "", null, false, vadEos, null)
            }
        })
    }

    @JavascriptInterface
    fun asr_uploadVoiceToCOS(params: String) {
        // UploadVoiceRunnable reads the recording path when it runs, 500 ms from now, not at the
        // time of this call.
        handler.postDelayed(UploadVoiceRunnable(params), 500)
    }

    @JavascriptInterface
    fun asr_stopRecording(){
        handler.post(StopRecordRunnable)
    }

    @JavascriptInterface
    fun asr_appPlayRecord() {
        handler.postDelayed(object : java.lang.Runnable {
            override fun run() {
                val wavPath = DrataviaSpeechManager.instance.getWavPath()
                // When there is no recording, the page gets a start callback with 0 and an empty
                // name, followed at once by the end callback, so its playback flow still
                // completes.
                if (wavPath == null) {
                    page.evalScript("appStartPlayAudioCallback(0,\"\")")
                    page.evalScript("appPlayRecordCallback()")
                } else {
                    val file = File(wavPath)
                    // The first lambda sends appPlayRecordCallback. The second lambda forwards its
                    // argument to appStartPlayAudioCallback together with a fixed name string.
                    AudioPlayer.instance.playFile(file, true, {
                        page.evalScript("appPlayRecordCallback()")
                    }, {
                        page.evalScript("appStartPlayAudioCallback($it,\"dratavia_abc\")")
                    })
                }
            }

        }, 500)
    }

    @JavascriptInterface
    fun asr_appStopPlayRecord() {
        handler.post(StopPlaybackRunnable)
    }
}
