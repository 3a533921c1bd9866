/*
 * Streams recorded audio to an HTTP speech service and reports what it recognizes. start() sets up
 * a subject that groups fed bytes into 10240-byte chunks and posts each chunk to a private
 * HandlerThread. handleMessage base64-encodes the chunk, and sendToServer POSTs it with a rising
 * sequence number. Both hit lists from a response go to hitCallback, and a result goes to
 * resultCallback after every request. evaluateFile flushes the last chunk and sends an end marker.
 * A finishing or failed request calls cancel(), and after that any further input is ignored.
 */
package com.dratavia.taotao.english.speech

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.blankj.utilcode.util.EncodeUtils
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.AnswerHit
import com.dratavia.taotao.english.bean.DrataviaASRParams
import com.dratavia.taotao.english.bean.VoiceResult
import com.dratavia.taotao.english.utils.JsonWrapper
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class DrataviaASREngine(
        parentName: String,
        answer: String,
        private var resultCallback: ((
                question: String,
                answer: String,
                voiceResult: VoiceResult,
                data: JsonWrapper,
                isFinish: Boolean) -> Unit)?,
        private val refTextID: Int,
        private val sessionID: String,
        private val hitCallback: ((context: Array<AnswerHit>,
                                   contextAdded: Array<AnswerHit>) -> Unit)?,
        private val params: DrataviaASRParams,
        private val startTime: Long,
        private val timeCallBack: (wxRecogEnd: Long, ready: Long) -> Unit) : AnswerBase(parentName, answer), Handler.Callback, SpeechEngine {
    /**
     * Bytes are pushed into this one at a time. It is null before start() and after cancel(), so
     * feedAudio drops data in those states.
     */
    private var audioSubject: PublishSubject<Byte>? = null
    private var subscription: Disposable? = null
    /**
     * Only the single handler thread reads and increments this, so sequence numbers match the
     * order the messages were posted, starting at 0.
     */
    private var seqId = 0
    /**
     * Holds the last non-empty response body. A failed or non-200 request reports the previous
     * text again.
     */
    private var recognizedText = ""
    private val handlerThread = HandlerThread("com.dratavia.putaoasr.$answer")
    private val handler: Handler

    /**
     * The thread must be started first, because its looper is needed to build the handler.
     */
    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper, this)
    }

    /**
     * Runs on the handler thread. Each message blocks for one whole HTTP round trip, so requests
     * never overlap.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            HANDLER_SEND_DATA -> {
                val data = msg?.data?.getByteArray("data")
                // A missing or empty chunk is still sent as an empty string and still uses up a
                // sequence number.
                val byteStr = if (data == null || data.isEmpty()) {
                    ""
                } else {
                    EncodeUtils.base64Encode2String(data)
                }
                sendToServer(byteStr, false)
            }
            // The end message carries no audio, only isEnd = 1.
            HANDLER_EVALUATE_FINISH -> sendToServer("", true)
        }
        return true
    }

    private fun sendToServer(byteStr: String, isFinish: Boolean) {
        if (isFinish) {
            // Reports, only for the end request, the time from startTime until that request
            // begins.
            timeCallBack(System.currentTimeMillis() - startTime, 0)
        }
        val param = JsonWrapper()
                .put("sessionID", sessionID)
                .put("seqID", seqId++)
                .put("isEnd", if (isFinish) 1 else 0)
                .put("voiceDataInBase64", byteStr)
                .put("userID", AppConfig.drataviaId.toString())
                .put("speechInfo", params.speechInfo)
                .toJsonString()
        var res = ""
        var finished = isFinish
        try {
            val url = URL(AppConfig.serverUrl("https://www.speech-api.example/speechService/?sessionID=$sessionID"))
            (url.openConnection() as HttpURLConnection).apply {
                try {
                    requestMethod = "POST"
                    doOutput = true
                    // Each request waits at most 2 s to connect and 2 s to read before throwing
                    // into the catch below.
                    connectTimeout = 2000
                    readTimeout = 2000
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connect()
                    val os = outputStream
                    os.write(param.toByteArray())
                    os.flush()
                    os.close()
                    // Any other status leaves res empty. No hits are reported then, but the result
                    // callback below still fires.
                    if (responseCode == 200) {
                        res = inputStream.use { input ->
                            InputStreamReader(input).use { reader ->
                                BufferedReader(reader).use { br -> br.readText() }
                            }
                        }
                    }
                } finally {
                    disconnect()
                }
            }
            if (res.isNotEmpty()) {
                recognizedText = res
                val resJson = JsonWrapper(res)
                // A missing array falls back to "[]", so hitCallback receives empty arrays rather
                // than null.
                val outHitListStr = resJson.getJsonArrayString("speechResultMiddle_Hit") ?: "[]"
                val outHitIncreadListStr = resJson.getJsonArrayString("speechResultMiddle_Hit_increased") ?: "[]"

                hitCallback?.invoke(
                        AppConfig.gson.fromJson(outHitListStr, Array<AnswerHit>::class.java),
                        AppConfig.gson.fromJson(outHitIncreadListStr, Array<AnswerHit>::class.java))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // A failed request ends the session
            finished = true
        } finally {
            // Runs after every request, including failed ones, and passes the elapsed time as the
            // second value.
            timeCallBack(0, System.currentTimeMillis() - startTime)
            resultCallback?.invoke(parentName,
                    answer,
                    VoiceResult(recognizedText, answer, refTextID, null),
                    resultParams().put("wechatCost", System.currentTimeMillis() - startTime),
                    finished)

            // cancel() clears resultCallback and quits the thread, so nothing queued behind this
            // request is sent or reported.
            if (finished) {
                cancel()
            }
        }
    }

    override fun start() {
        audioSubject = PublishSubject.create()
        // For example, feeding 25000 bytes sends two full 10240-byte chunks at once. The remaining
        // 4520 bytes are only emitted when the subject completes.
        subscription = audioSubject?.buffer(1024 * 10)?.subscribe {
            val msg = handler.obtainMessage(HANDLER_SEND_DATA)
            msg.data.apply {
                putByteArray("data", it.toByteArray())
            }
            handler.sendMessage(msg)
        }
    }

    /**
     * wavPath is not used. Completing the subject first flushes the partial buffer as a data
     * message, which is queued ahead of the end message, so the last audio reaches the server
     * before isEnd.
     */
    override fun evaluateFile(wavPath: String) {
        if (resultCallback != null) {
            audioSubject?.onComplete()
            handler.sendEmptyMessage(HANDLER_EVALUATE_FINISH)
        }
    }

    override fun onText(textASR: String, isFinal: Boolean) {

    }

    /**
     * After cancel() resultCallback is null, so late audio is discarded here.
     */
    override fun feedAudio(data: ByteArray) {
        if (resultCallback == null) {
            return
        }
        data?.let {
            it.forEach { b ->
                audioSubject?.onNext(b)
            }
        }
    }

    companion object {
        private const val HANDLER_SEND_DATA = 1
        private const val HANDLER_EVALUATE_FINISH = 2
    }

    /**
     * Runs on the handler thread when called from sendToServer. quit() discards the messages still
     * pending once the current request returns.
     */
    override fun cancel() {
        resultCallback = null
        audioSubject?.onComplete()
        audioSubject = null
        subscription?.dispose()
        subscription = null
        handlerThread.quit()
    }
}
