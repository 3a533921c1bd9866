/*
 * Scores a recorded WAV against a list of accepted answers. After a short delay it checks that the
 * file exists, converts it to MP3, and posts it to an evaluation server along with a grammar built
 * from the answers. Control runs from evaluateFile to a timer on the io scheduler, then getInt,
 * the converter callback and the HTTP callback. A response, a missing file, a conversion failure
 * or a network failure each invoke the callback, if it is still set, with isFinal true, and then
 * cancel. The answer reported is the base default, since only the parent name is passed to
 * AnswerBase.
 */
package com.dratavia.taotao.english.speech

import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.bean.VoiceResult
import com.dratavia.taotao.english.net.NetUtil
import com.dratavia.taotao.english.utils.JsonWrapper
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class YunzhishengEngine(answers: List<String>, parentName: String, callback: ((parentName: String, answer: String, result: VoiceResult, sound: JsonWrapper, isFinal : Boolean) -> Unit)?)
    : AnswerBase(parentName),SpeechEngine {
    /**
     * Readable from outside but set only inside the class; it becomes null after cancel.
     */
    var callback = callback
        private set
    private var joinedAnswers = ""
    private var disposable : Disposable? = null
    /**
     * Construction time; every reported cost is measured from here, so it includes the 300 ms
     * delay.
     */
    private val startTime = System.currentTimeMillis()

    init {
        // Joins the answers with '|' and no separator after the last one, so ["cat", "dog"] gives
        // "cat|dog".
        answers.forEachIndexed{i, s->joinedAnswers = "$joinedAnswers$s${if (i == answers.size-1) "" else "|"}"}
    }

    override fun evaluateFile(wavPath: String) {
        // Waits 300 ms on the io scheduler before checking the file. The subscription is kept so
        // cancel can dispose of a timer that has not fired yet.
        disposable = Observable.timer(300L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe { _ ->
                    Logger.d("文件不存在:" + File(wavPath).exists(), *arrayOf<Any>())
                    // A missing file reports an empty result at once and skips conversion.
                    if (File(wavPath).exists()){
                        getInt(wavPath)
                    }else {
                        Logger.e("文件不存在:" + wavPath)
                        finishEmpty()
                    }
                }
    }

    private fun getInt(wavPath: String) {
        // JSON request text whose Grammar field is a JSGF rule accepting exactly one of the joined
        // answers between the sentence markers <s> and </s>; the '|' separators act as JSGF
        // alternatives, so "cat|dog" matches either word.
        val strData = "{\"Version\":\"1\",\"DisplayText\":\"Jsgf Grammar Tool Generated\",\"GrammarWeight\":\"{\\\"weight_struct\\\":[[]]}\",\"Grammar\":\"#JSGF V1.0 utf-8 cn;\\ngrammar main;\\npublic <main> = \\\"<s>\\\"($joinedAnswers)\\\"</s>\\\";\\n\"}"
        Logger.d(strData)

        AndroidAudioConverter.with((App.getInstance()))
                .setFile(File(wavPath))
                .setFormat(AudioFormat.MP3)
                .setCallback(object : IConvertCallback {
                    override fun onSuccess(convertedFile: File?) {
                        // A null converted file ends here with no callback, so nothing is reported
                        // and the engine is not cancelled.
                        if (convertedFile != null) {
                            Logger.i("转换成功：" + convertedFile.absolutePath)
                            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), convertedFile)
                            // Mode is fixed to "D" and the score coefficient to 1.0, instead of
                            // coming from a phonics bean as in the other file-based engine.
                            val requestBodyBuilder = MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("text", strData)
                                    .addFormDataPart("mode", "D")
                                    .addFormDataPart("voice", convertedFile.name, requestBody)

                            // FORCE_NETWORK skips the HTTP cache so that every attempt reaches the
                            // server; the address is passed through AppConfig.serverUrl.
                            val request = Request.Builder()
                                    .cacheControl(CacheControl.FORCE_NETWORK)
                                    .url(AppConfig.serverUrl("http://edu.hivoice.cn:8085/eval/mp3"))
                                    .header("User-Agent", "curl/7.35.0")
                                    .addHeader("appkey", "YOUR_APP_KEY")
                                    .addHeader("score-coefficient", "1.0")
                                    .post(requestBodyBuilder.build())
                                    .build()

                            // Uses the shared NetUtil client, and its callbacks run on OkHttp
                            // background threads.
                            NetUtil.okHttpClient.newCall(request).enqueue(object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    e.printStackTrace()
                                    finishEmpty()
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    var string = ""
                                    // Closing both the response and its body releases the
                                    // connection; a missing body leaves the text empty.
                                    response.use {
                                        it.body()?.use { body ->
                                            string = body.string()
                                        }
                                    }
                                    Logger.i(string)
                                    // Any HTTP status is passed on as the raw response text.
                                    callback?.invoke(parentName, answer, VoiceResult(string, answer, 0, null), resultParams().put("yunzhishengCost", System.currentTimeMillis() - startTime), true)
                                    // Cancelling right after the report nulls the callback, so no
                                    // second report can follow.
                                    cancel()
                                }
                            })
                        }
                    }

                    // Conversion failure ends with an empty result, the same as a missing file.
                    override fun onFailure(error: Exception?) {
                        error?.printStackTrace()
                        Logger.i("转换失败")
                        finishEmpty()
                    }
                }).convert()
    }

    /**
     * Shared ending for a missing file, a conversion failure and a network failure: empty
     * recognized text plus the elapsed time, then cancel.
     */
    private fun finishEmpty() {
        callback?.invoke(parentName, answer, VoiceResult("", answer, 0, null), resultParams().put("yunzhishengCost", System.currentTimeMillis() - startTime), true)
        cancel()
    }

    override fun feedAudio(audio: ByteArray) {}

    override fun start() {}

    override fun onText(textASR: String, isFinal: Boolean) {
    }

    /**
     * Only the pending timer is disposed. A conversion or HTTP call that has already started keeps
     * running, but it finds callback null and reports nothing.
     */
    override fun cancel() {
        callback = null
        disposable?.dispose()
    }
}
