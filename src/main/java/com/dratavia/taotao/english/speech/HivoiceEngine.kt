/*
 * Scores a recorded WAV by converting it to MP3 and posting it as a multipart form to an
 * evaluation server, with the reference text and mode taken from the phonics bean. Control runs
 * from evaluateFile to the converter's onSuccess, then to the HTTP enqueue, then to onResponse or
 * onFailure. Each of these endings invokes the callback, if it is still set, with isFinal true.
 * The class acts as its own converter and HTTP callback, and every report carries the milliseconds
 * elapsed since construction. Live audio methods do nothing.
 */
package com.dratavia.taotao.english.speech

import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.bean.UnisoundPhonics
import com.dratavia.taotao.english.bean.VoiceResult
import com.dratavia.taotao.english.extensions.toJsonObject
import com.dratavia.taotao.english.utils.JsonWrapper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

class HivoiceEngine(parentName : String, answer : String, private val unisoundPhonics: UnisoundPhonics?
                    , private var callback: ((parentName: String, answer: String, result: VoiceResult, sound: JsonWrapper, isFinal : Boolean) -> Unit)?)
    : AnswerBase(parentName,answer),SpeechEngine,Callback,IConvertCallback {
    private var call : Call?=null
    /**
     * Taken at construction rather than in evaluateFile, so the reported cost includes any wait
     * before evaluation starts.
     */
    private val startTime = System.currentTimeMillis()

    /**
     * Network failure reports empty recognized text with error code 102, and the answer field
     * repeats the expected answer.
     */
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        callback?.invoke(parentName, answer, VoiceResult("", this.answer, 0, null), resultParams().put("errorCode", 102).put("yunzhishengCost", System.currentTimeMillis() - startTime), true)
    }

    /**
     * Any HTTP status, including error statuses, arrives here and is passed on as the result text;
     * a missing body becomes an empty string.
     */
    override fun onResponse(call: Call, response: Response) {
        val responseString = response.body()?.string()?:""
        callback?.invoke(parentName, answer, VoiceResult(responseString, answer, 0, null), resultParams().put("yunzhishengCost", System.currentTimeMillis() - startTime), true)
    }

    override fun evaluateFile(wavPath: String) {
        AndroidAudioConverter.with(App.getInstance())
                .setFile(File(wavPath))
                .setFormat(AudioFormat.MP3)
                .setCallback(this)
                .convert()
    }

    override fun feedAudio(audio: ByteArray) {}

    /**
     * Runs once conversion has succeeded; the MP3 file supplies both the voice part and its file
     * name.
     */
    override fun onSuccess(convertedFile: File) {
        val okHttpClient = OkHttpClient.Builder().build()
        val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), convertedFile)

        // The value is interpolated into a string template, so a null bean or null text sends the
        // literal text "null". A missing mode falls back to empty.
        val strData = unisoundPhonics?.text?.toJsonObject()
        val requestBodyBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("text", "$strData")
                .addFormDataPart("mode", unisoundPhonics?.mode ?: "")
                .addFormDataPart("voice", convertedFile.name, requestBody)
        // The address is passed through AppConfig.serverUrl. The score-coefficient header is the
        // bean's value as text, or "null" when the bean is absent.
        val request = Request.Builder().url(AppConfig.serverUrl("http://edu.hivoice.cn:8085/eval/mp3"))
                .addHeader("appkey", "YOUR_APP_KEY")
                .addHeader("score-coefficient", "${unisoundPhonics?.score_coefficient}")
                .post(requestBodyBuilder.build()).build()
        // Kept so that cancel can abort the request; OkHttp delivers onResponse and onFailure on
        // its own background threads.
        call = okHttpClient.newCall(request)
        call?.enqueue(this)
    }

    /**
     * Conversion failure gives the same empty result as a network failure, but with error code
     * 101, and no request is sent.
     */
    override fun onFailure(error: Exception?) {
        error?.printStackTrace()
        callback?.invoke(parentName, answer, VoiceResult("", this.answer, 0, null), resultParams().put("errorCode", 101).put("yunzhishengCost", System.currentTimeMillis() - startTime), true)
    }

    override fun start() {}

    override fun onText(textASR: String, isFinal: Boolean) {}

    /**
     * Once this runs, a late response or failure finds callback null and reports nothing.
     */
    override fun cancel() {
        callback = null
        call?.cancel()
        call = null
    }
}
