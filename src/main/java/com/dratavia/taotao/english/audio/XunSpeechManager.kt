/*
 * Runs one English speech session at a time with the iFlytek cloud recognizer and pairs the spoken
 * text with a pronunciation evaluation. startRecognition saves the session settings and starts
 * listening. The recognizer then calls back into onBeginOfSpeech, onVolumeChanged, onResult and
 * onError. Online, raw audio bytes are collected into 10 KiB chunks and posted as messages to a
 * private HandlerThread, which feeds WechatSpeechEvaluator in message order. Offline, the saved
 * WAV file is converted to MP3 and scored by PhonicsEvaluator. Both paths hand the caller a
 * JSONObject whose content is "recognizedText||evaluation", and handleTimeout and release end a
 * session early.
 */
package com.dratavia.taotao.english.audio

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import com.blankj.utilcode.util.EncodeUtils
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.SpeechUtility
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.UnisoundPhonics
import com.dratavia.taotao.english.utils.StorageUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * CheckResult is suppressed because the volume and audio-byte subscriptions in startRecognition
 * drop the Disposable that subscribe returns.
 */
@SuppressLint("CheckResult")
class XunSpeechManager : Handler.Callback, InitListener, RecognizerListener {
    /**
     * The initialisation code is ignored, so a failed recognizer setup does not show up here.
     */
    override fun onInit(code: Int) {
    }

    /**
     * Used only as the log tag for every Log.i call in this class.
     */
    private val tag: String = "XunSpeechMangaer"

    /** 是否检测到声音 */
    private var isVoiceDetected = false
    /** 是否在说话超时 */
    private var isListeningTimeout = false
    /** 超时订阅 */
    private var timeoutDisposable: Disposable? = null
    /** 结果订阅*/
    private var resultDisposable: Disposable? = null
    /** 是否已经发送完成*/
    private var isSendFinish = false
    /** 音量改变回调*/
    private var volumeCallback: ((Int) -> Unit)? = null
    /** 结果回调*/
    private var resultCallback: ((JSONObject?) -> Unit)? = null
    /** 是否本地评测*/
    private var isOffline = false
    /** 音素评测参数*/
    private var phonics: UnisoundPhonics? = null
    /** wxSession id*/
    private var sessionId: String = System.currentTimeMillis().toString()
    /** 标准文本 */
    private var referenceText: String? = null
    /** 音量观察者 */
    private var volumeSubject: PublishSubject<Int>? = null
    /** 音频字节观察者 */
    private var audioByteSubject: PublishSubject<Byte>? = null
    /** 累计结果*/
    private var resultText: String = ""
    /** 音频数据回调*/
    private var audioRecorder: AudioCallback? = null
    /** 本地音频保存路径*/
    var audioPath: String = ""
        /**
         * Set fresh on each startRecognition and copied into every result JSON as "path".
         */
        private set
    /** 错误码*/
    var errorCode: Int = 0
        /**
         * Reset in onBeginOfSpeech and overwritten in onError. It goes into every result JSON, so
         * a value of 0 means no recognizer error in the current session.
         */
        private set

    companion object {
        /**
         * There is one shared instance, so every session overwrites the same callbacks, flags and
         * subjects. A second startRecognition before the first ends takes over the first session's
         * state.
         */
        val instance: XunSpeechManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            XunSpeechManager()
        }

    }

    /** 语音识别器*/
    private var recognizer: SpeechRecognizer? = SpeechRecognizer.createRecognizer(App.getInstance(), this)

    /** 后台线程消息界面*/
    private var handler: Handler

    init {
        // The recognizer is a property initializer declared above this block, so it already exists
        // when the parameters below are set.
        com.orhanobut.logger.Logger.d("xunSpeech mIat = $recognizer,app = ${App.getInstance()},this = $this,utility = ${SpeechUtility.getUtility()}")
        // Null clears any cloud grammar or subject, which leaves plain free dictation.
        recognizer?.setParameter(SpeechConstant.CLOUD_GRAMMAR, null)
        recognizer?.setParameter(SpeechConstant.SUBJECT, null)
        // 设置返回结果格式
        recognizer?.setParameter(SpeechConstant.RESULT_TYPE, "plain")

        // Set parameters
        recognizer?.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)

        // 设置语言
        recognizer?.setParameter(SpeechConstant.LANGUAGE, "en_us")

        // 设置是否使用vad
        recognizer?.setParameter(SpeechConstant.VAD_ENABLE, "1")
        // These defaults for start-of-speech and end-of-speech silence are set again in
        // startRecognition, where the end value comes from vadEos.
        recognizer?.setParameter(SpeechConstant.VAD_BOS, "6000")
        recognizer?.setParameter(SpeechConstant.VAD_EOS, "1000")

        // 不带标点
        recognizer?.setParameter(SpeechConstant.ASR_PTT, "0")

        // The file written to ASR_AUDIO_PATH is WAV, which is why the offline branch of onResult
        // converts it to MP3.
        recognizer?.setParameter(SpeechConstant.AUDIO_FORMAT, "wav")

        // One background looper handles all evaluator calls in order and keeps them off the
        // caller's thread.
        val thread = HandlerThread("com.dratavia.xunfei")
        thread.start()
        handler = Handler(thread.looper, this)
    }

    /**
     * Runs on the "com.dratavia.xunfei" thread, so evaluator calls happen in message order: 0 starts
     * the evaluation, 2 sends a middle chunk, 1 sends the final chunk. Messages 0 and 1 carry no
     * data, so base64 stays empty for them.
     */
    override fun handleMessage(msg: Message?): Boolean {
        val bytes = msg?.data?.getByteArray("data")
        var base64 = ""
        if (bytes != null && bytes.isNotEmpty()) {
            base64 = EncodeUtils.base64Encode2String(bytes)
        }
        when (msg?.what) {
            0 -> {
                referenceText?.let {
                    // For each evaluator emission that is not last, only a log line is written. On
                    // the last one, isSendFinish turns on so that later type 2 messages send
                    // nothing. The JSON is then built and the subscription disposes itself.
                    resultDisposable = WechatSpeechEvaluator.instance.startEvaluation(it,sessionId)?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe {
                            Log.i(tag, "wechatResult:$it")
                            if(it.isLast) {
                                isSendFinish = true
                                val resultJson = JSONObject()
                                resultJson.put("path",audioPath)
                                resultJson.put("from", it.from)
                                resultJson.put("wx_session_id", it.wx_session_id)
                                // For example, recognized text "good morning" and an evaluator
                                // result R give the content "good morning||R".
                                resultJson.put("content", "$resultText||${it.result}")
                                resultJson.put("wechatCost", it.wechatCost)
                                resultJson.put("errorCode", errorCode)
                                resultJson.put("isFinished", if (it.isLast) 1 else 0)
                                resultCallback?.invoke(resultJson)
                                resultDisposable?.dispose()
                            }
                        }
                }
            }
            1 -> WechatSpeechEvaluator.instance.sendAudioChunk(base64, true)
            2 ->  if(!isSendFinish) WechatSpeechEvaluator.instance.sendAudioChunk(base64, false)
        }
        return true

    }

    /**
     * 开始语音识别
     * @param wx_session_id String 微信session id
     * @param referenceText String? 参考文本，用于评测
     * @param resultCallback Function1<JSONObject?, Unit>? 评测结果回调
     * @param volumeCallback Function1<Int, Unit>? 音量回调
     */
    fun startRecognition(
        referenceText: String?,
        vadEos: Int = 1000,
        asrFree: Boolean = false, phonics: UnisoundPhonics? = null,
        wx_session_id: String,
        resultCallback: ((JSONObject?) -> Unit)?,
        volumeCallback: ((Int) -> Unit)? = null
    ) {
        // These fields are read later by the recognizer callbacks, so they must be set before
        // startListening.
        this.sessionId = wx_session_id
        this.referenceText = referenceText
        this.resultCallback = resultCallback
        this.isOffline = asrFree
        this.phonics = phonics
        this.volumeCallback = volumeCallback

        recognizer?.setParameter(SpeechConstant.VAD_BOS, "6000")
        recognizer?.setParameter(SpeechConstant.VAD_EOS, vadEos.toString())
        //开启了asr_audio_path，会将音频写到相应的路径
        audioPath = "${StorageUtils.cacheDirPath}${System.currentTimeMillis()}.wav"
        recognizer?.setParameter(SpeechConstant.ASR_AUDIO_PATH, audioPath)
        recognizer?.startListening(this)
        volumeSubject = PublishSubject.create()
        // buffer(10) groups volume readings in tens. Ten readings of 1 add up to 10, which is more
        // than 6, so voice counts as detected. Readings summing to exactly 6 do not count. The
        // size check drops the short buffer emitted on completion.
        volumeSubject?.buffer(10)?.filter {
            Log.i(tag, "${it.size} ${it.sum()}")
            it.size > 9 && it.sum() > 6
        }?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            isVoiceDetected = true
            // The "not tell" broadcast has already gone out, so the first speech heard afterwards
            // sends the cancel broadcast and stops watching volumes.
            if (isListeningTimeout) {
                LocalBroadcastManager.getInstance(App.getInstance().applicationContext).sendBroadcastSync(
                    Intent(
                        AppConfig.actionNotTellCancel
                    )
                )
                volumeSubject?.onComplete()
                volumeSubject = null
            }
        }

        // The check runs once, 5 seconds after start, and only if nothing was heard and no final
        // result was sent. The flag and the broadcast are posted through App.
        timeoutDisposable = Observable.timer(5, TimeUnit.SECONDS).subscribe {
            Log.i(tag, "LocalBroadcastManager $isVoiceDetected $isSendFinish")
            if (!isVoiceDetected && !isSendFinish) {
                App.getInstance().post {
                    isListeningTimeout = true
                    LocalBroadcastManager.getInstance(App.getInstance().applicationContext)
                        .sendBroadcastSync(Intent(AppConfig.actionNotTell))
                }
            }
        }
        // An earlier session's bytes subject is dropped, so this session's audio reaches only its own.
        audioByteSubject = null
        // Audio is streamed only when there is a reference text to score and the session is
        // online. Otherwise onVolumeChanged finds no subject and drops the bytes.
        if (!this.referenceText.isNullOrEmpty() && !isOffline) {
            audioByteSubject = PublishSubject.create()
            // For example, 25000 bytes go out as two 10240-byte chunks. The remaining 4520 bytes
            // go out when the subject completes.
            audioByteSubject?.buffer(10 * 1024)?.subscribe {
                val message = handler.obtainMessage(2)
                val bundle = Bundle().apply {
                    putByteArray("data", it.toByteArray())
                }
                message.data = bundle
                handler.sendMessage(message)
            }
        }
    }

    /**
     * Per-session flags are reset here, when speech begins, rather than in startRecognition. A
     * stale isSendFinish from the last session therefore lasts until this callback.
     */
    override fun onBeginOfSpeech() {
        errorCode = 0
        resultText = ""
        isSendFinish = false
        isVoiceDetected = false
        isListeningTimeout = false
        Log.i(tag, "onBeginOfSpeech")
        if (!isOffline) {
            // Message 0 opens the evaluation before any type 2 chunk can be queued behind it.
            if (referenceText != null) handler.sendEmptyMessage(0)
        }
    }

    /**
     * Events are only logged, and no state changes here.
     */
    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, bundle: Bundle?) {
        Log.i(tag, "$eventType $arg1 $arg2 ")
    }

    override fun onResult(result: RecognizerResult?, isLast: Boolean) {
        // Partial results are appended, so resultText always holds the full text recognized so far
        // in this session.
        resultText += result?.resultString ?: ""
        Log.i(tag, "onResult currentResult:$resultText $isLast")
        if (isLast) {
            // Listening stops and volume watching ends before either scoring path runs.
            stopRecording()
            if (isOffline) {
                AndroidAudioConverter.with(App.getInstance())
                    .setFile(File(audioPath)).setFormat(AudioFormat.MP3)
                    .setCallback(object : IConvertCallback {
                        override fun onSuccess(convertedFile: File?) {
                            val time = System.currentTimeMillis()
                            com.orhanobut.logger.Logger.i("转换成功：${convertedFile?.absolutePath}")
                            // The elapsed time counts from a successful conversion to the
                            // evaluator's answer. The callback is posted through App, while the
                            // failure path below invokes it directly.
                            PhonicsEvaluator(
                                phonics,
                                convertedFile,
                                { str: String ->
                                    val resultJson = JSONObject()
                                    resultJson.put("content", "$resultText||$str")
                                    resultJson.put("path", audioPath)
                                    resultJson.put("wx_session_id", "0")
                                    resultJson.put("isFinished", 1)
                                    resultJson.put("from", "yunzhisheng")
                                    resultJson.put("errorCode", errorCode)
                                    resultJson.put("wechatCost", System.currentTimeMillis() - time)
                                    App.getInstance().post { resultCallback?.invoke(resultJson) }
                                }
                            )
                        }

                        override fun onFailure(e: Exception?) {
                            com.orhanobut.logger.Logger.i("转换失败")
                            e?.printStackTrace()
                            val resultJson = JSONObject()
                            // On a failed conversion the evaluation half of the content stays
                            // empty, and the result is marked as coming from "asr".
                            resultJson.put("content", "$resultText||")
                            resultJson.put("path", audioPath)
                            resultJson.put("wx_session_id", "0")
                            resultJson.put("isFinished", 1)
                            resultJson.put("from", "asr")
                            resultJson.put("wechatCost",0L)
                            resultJson.put("errorCode", errorCode)
                            resultCallback?.invoke(resultJson)
                        }
                    })
                    .convert();
            } else if(!isSendFinish){
                // Completing the subject first flushes the last partial chunk as a type 2 message.
                // That message sits in the queue ahead of the type 1 final chunk.
                audioByteSubject?.onComplete()
                handler.sendEmptyMessage(1)
            }
        } else {
            if (!isOffline) {
                // Each partial online result is passed on at once with isFinished 0 and an empty
                // evaluation part.
                val resultJson = JSONObject()
                resultJson.put("path",audioPath)
                resultJson.put("content", "$resultText||")
                resultJson.put("wechatCost", 0)
                resultJson.put("wx_session_id", WechatSpeechEvaluator.instance.getSessionId())
                resultJson.put("isFinished", 0)
                resultJson.put("from", "asr")
                resultJson.put("errorCode", errorCode)
                resultCallback?.invoke(resultJson)
            }
        }
    }


    /**
     * The volume feeds both the caller's callback and voice detection. Each audio byte goes into
     * the chunk buffer one by one.
     */
    override fun onVolumeChanged(volume: Int, data: ByteArray?) {
        volumeCallback?.invoke(volume)
        volumeSubject?.onNext(volume)
        if (data != null) {
            audioRecorder?.onAudioData(data)
        }
        data?.forEach {
            audioByteSubject?.onNext(it)
        }
    }

    /**
     * The end of the session is handled by onResult with isLast or by onError, not here.
     */
    override fun onEndOfSpeech() {
        Log.i(tag, "onEndOfSpeech")
    }

    override fun onError(error: SpeechError?) {
        errorCode = error?.errorCode ?: 0
        if (error != null) {
            // For error code 10118, the same actionNotTell broadcast as the 5-second timer is
            // sent.
            if (error.errorCode == 10118) {
                App.getInstance().post {
                    isListeningTimeout = true
                    LocalBroadcastManager.getInstance(App.getInstance().applicationContext)
                        .sendBroadcastSync(Intent(AppConfig.actionNotTell))
                }
            }
        }
        error?.printStackTrace()
        // The session ends here without a last result: online, the evaluation still gets its
        // final chunk, so the result callback fires.
        if (!isOffline && !isSendFinish) {
            audioByteSubject?.onComplete()
            handler.sendEmptyMessage(1)
        }
    }

    /**
     * 停止录音
     * 最终结果返回时调用
     */
    private fun stopRecording() {
        Log.i(tag, "尾端静音，取消语音识别")
        if (recognizer?.isListening == true) {
            recognizer?.stopListening()
        }
        volumeSubject?.onComplete()
        volumeSubject = null
    }

    /**
     * 处理超时
     */
    fun handleTimeout() {
        // Cancelling the timer first keeps it from sending actionNotTell after the session has
        // been ended here.
        timeoutDisposable?.dispose()
        Log.i(tag, "超时取消语音识别")
        // The cancel broadcast is sent only if actionNotTell was sent earlier in this session.
        if (isListeningTimeout) {
            LocalBroadcastManager.getInstance(App.getInstance().applicationContext).sendBroadcastSync(
                Intent(
                    AppConfig.actionNotTellCancel
                )
            )
        }
        volumeSubject?.onComplete()
        volumeSubject = null
        if (recognizer?.isListening == true) {
            recognizer?.stopListening()
        }
        if (!isOffline) {
            Log.i(tag, "超时取消语音识别 isSendFinish ： $isSendFinish")
            // This is the same online close-out as in onResult. Buffered audio is flushed, then
            // the final chunk is sent so the evaluator can return its last result.
            if (!isSendFinish) {
                val resultJson = JSONObject()
                resultJson.put("content", resultText)
                resultJson.put("isFinished", 1)
                audioByteSubject?.onComplete()
                handler.sendEmptyMessage(1)
            }
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // This clears any pending message of types 0, 1 or 2, so no evaluator call runs after
        // release.
        repeat(3) {
            if (handler.hasMessages(it)) {
                handler.removeMessages(it)
            }

        }
        if (recognizer?.isListening == true) {
            recognizer?.stopListening()
        }
        volumeSubject?.onComplete()
        volumeSubject = null
        timeoutDisposable?.dispose()
        audioByteSubject = null
        // With the callbacks set to null, any result that arrives later is dropped silently.
        resultCallback = null
        resultDisposable?.dispose()
        handler.removeMessages(1)
        handler.removeMessages(0)
        volumeCallback = null

    }
}
