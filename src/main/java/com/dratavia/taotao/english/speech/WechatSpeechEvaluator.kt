/*
 * Streams recorded audio to a remote speech-evaluation HTTP endpoint and reports one final result.
 * Construction starts a private handler thread and a 7.5 second timer. start() sends the
 * stream-opening request as message 0, and audio bytes passed to feedAudio are grouped into
 * 10240-byte chunks that are posted as message 1. Either evaluateFile or the timer posts message
 * 2, the final request, whose reply goes to the result callback before cancel() tears everything
 * down. Every request runs on the one handler thread, so they are sent, and numbered by seq, in
 * the order they were posted.
 */
package com.dratavia.taotao.english.speech

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.blankj.utilcode.util.EncodeUtils
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.VoiceResult
import com.dratavia.taotao.english.utils.JsonWrapper
import io.reactivex.subjects.PublishSubject
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class WechatSpeechEvaluator(parentName: String,
                            answer: String,
                            private var resultCallback: ((String, String, VoiceResult, JsonWrapper, Boolean) -> Unit)?,
                            private val sentenceIndex: Int,
                            private val wx_session_id: String,
                            private val startTime: Long,
                            private val timeCallBack: (Long, Long) -> Unit) : AnswerBase(parentName, answer), SpeechEngine, Handler.Callback, Callback {

    private val handlerThread = HandlerThread("com.example.wechatase.$answer")
    /**
     * Set by whichever of the timer or evaluateFile runs first, so the final request is posted
     * only once.
     */
    private var timerFired = false
    private val timerDisposable: Disposable
    private val handler: Handler
    private var audioDisposable: Disposable? = null
    private var audioSubject: PublishSubject<Byte>? = null
    /**
     * Numbers each transmit request from 0, including the final one; the opening request carries
     * no seq.
     */
    private var seq = 0

    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper, this)
        // Finishes the evaluation automatically after 7.5 seconds
        timerDisposable = Observable.timer(7500, TimeUnit.MILLISECONDS).subscribe {
            if (timerFired.not()) {
                timerFired = true
                handler.sendEmptyMessage(2)
            }
        }
    }

    // 0: open the stream, 1: send a buffered audio chunk, 2: send the final request
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                uploadAudio("", false, true)
            }
            // A missing or empty payload is sent as an empty string rather than being base64
            // encoded.
            1 -> { val wav = msg.data.getByteArray("data")?.let { if (it.isNotEmpty()) EncodeUtils.base64Encode2String(it) else "" } ?: ""
                uploadAudio(wav, false, false)
            }
            2 -> uploadAudio("", true, false)
        }
        return true
    }

    override fun start() {
        audioSubject = PublishSubject.create()
        // Audio bytes are collected into chunks of 10240 before being uploaded
        audioDisposable = audioSubject?.buffer(10240)?.subscribe {
            val msg = handler.obtainMessage(1)
            msg.data.putByteArray("data", it.toByteArray())
            handler.sendMessage(msg)
        }
        handler.sendEmptyMessage(0)
    }

    override fun evaluateFile(wavPath: String) {
        // A null callback means the session was cancelled or has already reported, so nothing is
        // sent.
        if (timerFired.not() && resultCallback != null) {
            timerFired = true
            timerDisposable.dispose()
            // Completing the subject first flushes the last partial chunk as message 1, so it is
            // queued ahead of the final message 2.
            audioSubject?.onComplete()
            handler.sendEmptyMessage(2)
        }
    }

    override fun feedAudio(bs: ByteArray) {
        // Bytes are pushed one at a time so that buffer can count them individually.
        if(resultCallback != null && bs != null)
            for(b in bs)
                audioSubject?.onNext(b)
    }

    /**
     * Clearing the callback makes feedAudio, evaluateFile and any later result delivery do
     * nothing, and quitting the thread drops messages that have not yet been handled.
     */
    override fun cancel() {
        resultCallback = null
        audioDisposable?.dispose()
        audioDisposable = null
        audioSubject?.onComplete()
        audioSubject = null
        timerDisposable.dispose()
        handlerThread.quit()
    }


    override fun onResponse(call: Call, response: Response) {
        // The response is closed without reading its body.
        response.close()
    }

    override fun onFailure(call: Call, e: IOException) {
    }

    override fun onText(textASR: String, isFinal: Boolean) {

    }

    /**
     * Builds one JSON POST for the stream step selected by the flags: opening, chunk or final.
     * Only the final step, or a failure, delivers a result.
     */
    private fun uploadAudio(wavData: String, isEnd: Boolean, isInit: Boolean) {
        // Reports the elapsed milliseconds since startTime, with 0 as the second argument.
        if (isEnd) timeCallBack.invoke(System.currentTimeMillis() - startTime, 0)
        val json = JSONObject()
        json.put("appid", "YOUR_WECHAT_APP_ID")
        json.put("session_id", wx_session_id)
        json.put("work_mode", 0)
        json.put("ref_text", answer)
        json.put("eval_mode", 1)
        json.put("score_coeff", 1.0f)
        json.put("service_type", 0)
        var url: URL? = null
        val baseUrl = AppConfig.serverUrl("https://api.pr.weixin.qq.com/cgi-bin/wxvoicereco?cmd=19")
        var responseResult = ""

        if (isInit) {
            json.put("mode", "init_stream")
        } else {
            json.put("seq", seq)
            json.put("is_end", if (isEnd) 1 else 0)
            json.put("voice_file_type", 1)
            json.put("voice_encode_type", 1)
            json.put("user_voice_form_data", wavData)
            json.put("mode", "transmit_stream")
            // With two chunks, the chunks go out as seq 0 and 1 and the final request as seq 2.
            seq++
        }
        val jsonString = json.toString()
        val byteArr = jsonString.toByteArray(charset("UTF-8"))
        var httpURLConnection: HttpURLConnection? = null
        try {
            url = URL(baseUrl)
            httpURLConnection = url.openConnection()
                    as HttpURLConnection
            httpURLConnection.requestMethod = "POST"
            httpURLConnection.doOutput = true
            httpURLConnection.connectTimeout = 2000
            httpURLConnection.readTimeout = 2000
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/json")
            httpURLConnection.setRequestProperty("Content-Length",
                    byteArr.size.toString())
            httpURLConnection.connect()
            val dop = httpURLConnection.outputStream
            dop.write(byteArr)
            dop.flush()
            dop.close()

            val responseCode = httpURLConnection.responseCode
            // Any status other than 200 leaves responseResult empty, so the result carries empty
            // text.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseResult = httpURLConnection.inputStream.use { stream ->
                    InputStreamReader(stream).use { reader ->
                        BufferedReader(reader).use { it.readText() }
                    }
                }
            }
            httpURLConnection.disconnect()
            // Successful opening and chunk requests return here without invoking any callback.
            if (isEnd.not()) return
        } catch (e: Exception) {
            httpURLConnection?.disconnect()
            e.printStackTrace()
            // A failure on any step ends the session at once, reporting whatever text had been
            // read, which is usually empty.
            resultCallback?.invoke(parentName, answer, VoiceResult(responseResult, answer, sentenceIndex, null), resultParams().put("wechatCost", System.currentTimeMillis() - startTime), true)
            resultCallback = null
            cancel()
            return
        } finally {
            // This also runs after the catch block's return, but by then the callback has been
            // cleared, so the result is not reported twice.
            if (isEnd) {
                resultCallback?.invoke(parentName, answer, VoiceResult(responseResult, answer, sentenceIndex, null), resultParams().put("wechatCost", System.currentTimeMillis() - startTime), true)
                resultCallback = null
                cancel()
            }
        }
    }
}
