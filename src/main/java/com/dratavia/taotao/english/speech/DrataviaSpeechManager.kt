/*
 * Runs one speech-recognition session at a time across several engines and merges their results
 * into a single callback bean. start() resets the shared state, picks the services, registers one
 * engine per service (or per answer) on the recognizer under the key "serverName_answer", records
 * those keys as pending, and starts recording. Each engine reports through resultHandler, which
 * drops its key from the pending list, stores its VoiceResult, and sends a clone of the bean
 * either to the network judger or to the caller on the main thread. The bean counts as finished
 * once no keys are pending.
 */
package com.dratavia.taotao.english.speech

import android.os.Handler
import android.os.Looper
import com.dratavia.taotao.english.bean.AnswerHit
import com.dratavia.taotao.english.bean.DrataviaASRParams
import com.dratavia.taotao.english.bean.SpeechCallBackBean
import com.dratavia.taotao.english.bean.SpeechService
import com.dratavia.taotao.english.bean.UnisoundPhonics
import com.dratavia.taotao.english.bean.VoiceResult
import com.dratavia.taotao.english.AppConfig.gson
import com.dratavia.taotao.english.AppConfig.drataviaId
import com.dratavia.taotao.english.AppConfig.template
import com.dratavia.taotao.english.utils.JsonWrapper
import org.json.JSONObject

/**
 * Mutable session state is shared between start() and engine callbacks; resultHandler and
 * setResultCallback lock on this instance.
 */
class DrataviaSpeechManager {
    private var useNetJudge: Boolean = false
    private var netJudge: SpeechJudger? = null
    private var recognizer: SpeechController? = null
    private var pendingServers: MutableList<String>? = ArrayList()
    private var resultDetail: HashMap<String, ArrayList<VoiceResult>>? = null
    private var resultJson: JSONObject? = null
    private var resultCallback: ((SpeechCallBackBean) -> Unit)? = null
    private var callBackBean: SpeechCallBackBean? = null
    private var startTime: Long = System.currentTimeMillis()
    private val main: Handler = Handler(Looper.getMainLooper())

    // Collects the result of each engine into the current bean and reports it
    private var resultHandler: (String, String, VoiceResult, JsonWrapper?, Boolean) -> Unit = { name, answer, voiceResult, params, needRemoveQueue ->
        synchronized(this@DrataviaSpeechManager) {
            if (needRemoveQueue) {
                // The key is built the same way start() builds registration keys, so a report
                // removes exactly its own engine; for example "xunfeiASR" with answer "apple"
                // removes "xunfeiASR_apple".
                this.pendingServers?.remove(name + "_" + answer)
            }
            val detail = resultDetail
            if (detail != null) {
                val refTextID = voiceResult.refTextID
                // A result for a refTextID already in the list re-records it and replaces it; any
                // other is appended, so parallel answers reporting out of order keep their own.
                val same = detail[name]?.indexOfFirst { it.refTextID == refTextID } ?: -1
                if (same >= 0) {   //重写的时候.
                    detail[name]?.set(same, voiceResult)
                } else {
                    // If no list exists for this name, neither set nor add runs, so only service
                    // names that start() put into the map are recorded.
                    detail[name]?.add(voiceResult)
                }
            }

            val json = resultJson
            if (json != null) {
                if (name != "asr") {
                    if (json.has("content")) {
                        var logStr = json.getString("content")
                        logStr = logStr + "||" + voiceResult.result
                        json.put("content", logStr)
                    } else {
                        json.put("content", "")
                    }

                } else {
                    json.put("content", voiceResult.result + "||")
                }
            }

            val wavPath = recognizer?.getWavPath()
            if (wavPath != null) {
                callBackBean?.wavPath = wavPath
                resultJson?.put("path", wavPath)
            }

            // These values are written into the shared bean and stay there, so later reports in
            // the same session carry them until start() creates a new bean.
            if (params != null) {
                //现存在的其他 参数.
                val wechatCost = params.getLong("wechatCost")
                callBackBean?.wechatCost = wechatCost
                resultJson?.put("wechatCost", wechatCost)
            }

            if (params != null) {
                val from = params.getString("from")
                if (from != null) {
                    callBackBean?.from = from
                    resultJson?.put("from", from)
                }
            }

            if (params != null) {
                val errorCode = params.getInt("errorCode")
                callBackBean?.errorCode = errorCode
                resultJson?.put("errorCode", errorCode)
            }

            // The whole map is serialised, so each report carries every engine's results so far,
            // not only the one that just arrived.
            callBackBean?.result = gson.toJson(resultDetail)

            // With two engines registered, the first report leaves one key pending and gives
            // false; the second empties the list and gives true.
            callBackBean?.isFinish = pendingServers.isNullOrEmpty()

            resultJson?.put("isFinished", if (pendingServers?.size == 0) 1 else 0)

            resultJson?.put("wx_session_id", this.startTime.toString())

            // The clone is what leaves this method; the shared bean keeps collecting later
            // reports.
            val bean = callBackBean?.clone()
            if (bean != null) {
                if (this.useNetJudge) {
                    netJudge?.sendBean(bean)
                } else {
                    bean.judgeNet = ""
                    bean.networkJudgeCost = 0L
                    bean.requestID = ""
                    // The callback field is read when the posted block runs on the main thread,
                    // not when it is posted, so a callback set by a later start() receives it.
                    this.main.post { this@DrataviaSpeechManager.resultCallback?.invoke(bean) }
                }
            }
        }
    }

    companion object {
        /**
         * Lazily created once, under a lock, on first access.
         */
        val instance: DrataviaSpeechManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DrataviaSpeechManager() }
    }

    /**
     * Reads the template once at construction; every start() call replaces the flag.
     */
    init {
        val currentTemplate = template
        this@DrataviaSpeechManager.useNetJudge = currentTemplate != null && currentTemplate.ASR_server_judge == 1
    }

    fun start(sendTime: Long, callback: ((SpeechCallBackBean) -> Unit)?, hitCallback: ((Array<AnswerHit>, Array<AnswerHit>) -> Unit)?, answers: MutableList<String>?, servers: MutableList<SpeechService>?, answerDetail: String, phonics: UnisoundPhonics?, isNetJudge: Boolean, vadEosSec: Int, volumeListener: ((Int) -> Unit)?) {
        // The previous judger is released before the flag and judger are replaced. The init value
        // from the template is always overridden here by isNetJudge.
        this.netJudge?.release()
        this@DrataviaSpeechManager.useNetJudge = isNetJudge
        if (isNetJudge) {
            // In net-judge mode the caller's callback goes to the judger, which receives beans
            // through sendBean instead of resultCallback.
            netJudge = SpeechJudger(callback, answerDetail, sendTime)
        }
        // A new bean per session; the session id and startTime both come from sendTime.
        callBackBean = SpeechCallBackBean()
        callBackBean?.wx_session_id = sendTime.toString()
        callBackBean?.sendTime = sendTime
        setResultCallback(callback)
        this@DrataviaSpeechManager.startTime = sendTime
        // Old results are cleared and then replaced by a fresh map, so nothing carries over from
        // the previous session.
        this.pendingServers?.clear()
        this.resultDetail?.clear()
        this.recognizer?.clear()
        this.resultDetail = HashMap<String, ArrayList<VoiceResult>>()
        // The listener, start-time, end-of-speech and duration settings below apply only when this
        // recognizer is a SpeechEngineManager; the duration listener overwrites a timestamp only
        // when it is non-zero, so zero keeps the earlier value.
        this.recognizer = XunFeiASR.instance
        (recognizer as? SpeechEngineManager)?.volumeListener = volumeListener
        (recognizer as? SpeechEngineManager)?.startTime = sendTime
        // A value above one second is set as the end-of-speech limit in ms; for example, 3
        // becomes 3000.
        if (vadEosSec > 1) {
            (recognizer as? SpeechEngineManager)?.setVadEos(vadEosSec * 1000)
        }
        (recognizer as? SpeechEngineManager)?.durationListener = { firstVoice, iflyEof, iflyCompleted ->
            if (firstVoice != 0L) { this@DrataviaSpeechManager.callBackBean?.first_voice_recevied = firstVoice }
            if (iflyEof != 0L) { this@DrataviaSpeechManager.callBackBean?.ifly_eof = iflyEof }
            if (iflyCompleted != 0L) { this@DrataviaSpeechManager.callBackBean?.ifly_complated = iflyCompleted }
        }
        var realServers: List<SpeechService>? = servers
        // When no services are given, xunfeiASR and drataviaASR are used.
        if (realServers.isNullOrEmpty()) {
            realServers = arrayListOf(   // 默认用讯飞和葡萄ASR
                SpeechService("xunfeiASR", null),
                SpeechService("drataviaASR", DrataviaASRParams("{}"))
            )
        }
        // Keeps only services named in the template list; with ["xunfeiASR"] the default
        // drataviaASR is dropped, and with an empty list this loop registers no engine.
        val usedServers = template?.main_speech_services
        if (usedServers != null) {
            realServers = realServers?.filter { it.serverName in usedServers }
        }
        realServers?.forEach {

            val serverName = it.serverName
            // Creates each service's result list once, so a duplicate service does not reset a
            // list that is already there.
            if (resultDetail != null && !resultDetail!!.containsKey(serverName)) {
                resultDetail?.put(serverName, ArrayList<VoiceResult>())
            }
            // Empty when answers is null or empty, which gives keys such as "xunfeiASR_".
            val firstAnswer = answers?.firstOrNull() ?: ""
            // wechatASE registers one engine per answer, each with its index in the request id;
            // hivoiceASE registers one engine for all answers; any other name registers nothing.
            when (serverName) {
                "drataviaASR" -> {
                    val params = it.params ?: DrataviaASRParams("{}")
                    // The request id joins sendTime and drataviaId; the timing lambda stores only
                    // non-zero values.
                    recognizer?.registerEngine("${it.serverName}_$firstAnswer", DrataviaASREngine(serverName, firstAnswer, resultHandler, 0, (sendTime.toString() + drataviaId), hitCallback, params, sendTime) {
                            drataviaCallEnd, drataviaRealStart -> if (drataviaCallEnd != 0L) { this@DrataviaSpeechManager.callBackBean?.dratavia_call_end = drataviaCallEnd }; if (drataviaRealStart != 0L) { this@DrataviaSpeechManager.callBackBean?.dratavia_completed = drataviaRealStart }
                    })
                }
                "xunfeiASR" -> recognizer?.registerEngine("${serverName}_$firstAnswer", CallbackEngine(serverName, firstAnswer, resultHandler))
                "wechatASE" -> answers?.forEachIndexed { index, s ->
                    recognizer?.registerEngine("${serverName}_$s", WechatSpeechEvaluator(serverName, s, resultHandler, index, (sendTime.toString() + drataviaId + "_" + index), sendTime) { callEnd, appRealStart -> if (callEnd != 0L) { this@DrataviaSpeechManager.callBackBean?.wechat_call_end = callEnd }; if (appRealStart != 0L) { this@DrataviaSpeechManager.callBackBean?.wechat_completed = appRealStart } })
                }
                "hivoiceASE" -> {
                    val refTextArray = answers
                    if (refTextArray != null) {
                        // Registered with an empty answer part in its key, unlike the other
                        // services.
                        recognizer?.registerEngine("${serverName}_", YunzhishengEngine(refTextArray, serverName, resultHandler))
                    }
                }
                "hivoicePhoneASE" -> recognizer?.registerEngine("${serverName}_$firstAnswer", HivoiceEngine(serverName, firstAnswer, phonics, resultHandler))
            }
        }
        // The pending list is taken from the recognizer after every engine is registered and
        // before recording starts, so each engine that reports finds its key here.
        this.pendingServers = this.recognizer?.getEngineNames()
        recognizer?.startRecording()
    }

    private fun setResultCallback(callback: ((SpeechCallBackBean) -> Unit)?) {
        // Takes the same lock as resultHandler, so the callback is not swapped while a report is
        // being built.
        synchronized(this@DrataviaSpeechManager) { this@DrataviaSpeechManager.resultCallback = callback }
    }

    /**
     * Only asks the recognizer to stop recording; session state and the pending list stay as they
     * are until the next start().
     */
    fun stop() {
        recognizer?.stopRecording()
    }

    /**
     * Null before the first start(), since no recognizer exists yet.
     */
    fun getWavPath(): String? {
        return recognizer?.getWavPath()

    }

}
