/*
 * Sends recognized speech text to a judging HTTP endpoint on a background HandlerThread, where it
 * is compared with answerDetail. sendBean serializes a bean to JSON and queues it. handleMessage
 * decodes the bean, POSTs the comparison request, and fills in timing and response fields. The
 * bean is then passed to the callback. Requests run one at a time in queue order, and a final bean
 * drops any queued beans that have not started.
 */
package com.dratavia.taotao.english.speech

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.SpeechCallBackBean
import com.dratavia.taotao.english.extensions.printDebug
import com.dratavia.taotao.english.utils.JsonWrapper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class SpeechJudger(
        private var callback: ((SpeechCallBackBean) -> Unit)?,
        private val answerDetail: String,
        private val startTime: Long)
    : Handler.Callback {

    private val handlerThread = HandlerThread("com.dratavia.taotao.english.judge")
    /**
     * Nullable so that release() can stop further beans from being queued.
     */
    private var handler: Handler? = null

    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper, this)
    }

    /**
     * The request ID joins the user ID and the current millis; for example, user 42 at time 1000
     * gives "42-1000".
     */
    override fun handleMessage(msg: Message?): Boolean {
        val requestID = AppConfig.drataviaId.toString() + "-" + System.currentTimeMillis()
        val compareStartTime = System.currentTimeMillis()
        (msg?.obj as? String)?.let { data ->
            AppConfig.gson.fromJson(data, SpeechCallBackBean::class.java)?.let { item ->
                item.judge_net_begin = compareStartTime - startTime

                val ret = JsonWrapper()
                        .put("destStr", answerDetail)
                        .put("srcStr", item.result)
                        .put("requestID", requestID)
                        .put("drataviaID", AppConfig.drataviaId.toString())
                        .put("isASRFinished", if (item.isFinish) 1 else 0)
                        .put("from", if (AppConfig.isPad) "Apad" else "Aphone")
                        .toJsonString()
                var judgeData = ""
                try {
                    val url = URL(AppConfig.serverUrl("https://www.speech-api.example/judgeSpeech/?requestID=$requestID"))
                    (url.openConnection() as HttpURLConnection).apply {
                        try {
                            requestMethod = "POST"
                            doOutput = true
                            connectTimeout = 2000
                            readTimeout = 2000
                            setRequestProperty("Content-Type", "application/json; charset=utf-8")
                            connect()
                            val os = getOutputStream()
                            os.write(ret.toByteArray())
                            os.flush()
                            os.close()
                            // On any other status judgeData stays empty, and the bean is still
                            // reported with an empty judgeNet.
                            if (responseCode == 200) {
                                judgeData = inputStream.use { input ->
                                    InputStreamReader(input).use { reader ->
                                        BufferedReader(reader).use { br -> br.readText() }
                                    }
                                }
                            }
                        } finally {
                            disconnect()
                        }
                    }

                    AppConfig.isDebug.printDebug("语音服务 发送：$ret \n返回数据：$judgeData")
                } catch (e: Throwable) {
                    e.printStackTrace()
                } finally {
                    // The bean is reported whether or not the request succeeded
                    item.judge_net_completed = System.currentTimeMillis() - startTime
                    item.judgeNet = judgeData
                    // If startTime is 0, the request begins at 300 and ends at 800:
                    // judge_net_begin is 300, judge_net_completed is 800 and networkJudgeCost is
                    // 500.
                    item.networkJudgeCost = System.currentTimeMillis() - compareStartTime

                    item.requestID = requestID
                    callback?.invoke(item)
                }
            }
        }
        return true
    }

    /**
     * Serializing here captures the bean as it is at call time, so later changes to data do not
     * affect the queued request.
     */
    fun sendBean(data: SpeechCallBackBean) {
        if (data.isFinish) {
            // Removes beans that are queued but not started, so the final one is not held up by
            // stale partial results. A request already running still completes.
            handler?.removeMessages(0)
        }
        handler?.obtainMessage(0)?.apply {
            obj = AppConfig.gson.toJson(data)
        }.also {
            handler?.sendMessage(it)
        }
    }

    /**
     * callback is not cleared, so a request already running may still report after this.
     */
    fun release() {
        handler = null
        handlerThread.quitSafely()
    }
}
