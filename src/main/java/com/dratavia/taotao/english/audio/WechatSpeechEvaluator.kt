/*
 * Sends a speech evaluation session to a remote service as a series of JSON POST requests and
 * publishes one SpeechResult per request on a shared subject. startEvaluation must run first: it
 * stores the reference text and session id, resets the sequence counter and sends the init
 * request. Each later sendAudioChunk call carries the next sequence number and marks the last
 * chunk with is_end. Requests run synchronously on the caller's thread.
 */
package com.dratavia.taotao.english.audio

import android.util.Log
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.SpeechResult
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.OkHttpClient
import org.json.JSONObject

class WechatSpeechEvaluator {
    companion object {
        val instance: WechatSpeechEvaluator by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WechatSpeechEvaluator();
        }
    }

    private val httpClient: OkHttpClient = OkHttpClient.Builder().build();
    private val logTag = "WechatSPE";
    private var sessionId = "";
    private var sequenceNumber = 0;
    private var refText = "";
    /**
     * A PublishSubject passes on only results emitted after a subscriber joins, so the init result
     * from startEvaluation reaches only subscribers that were already attached.
     */
    private val resultSubject: PublishSubject<SpeechResult> = PublishSubject.create();

    init {
        resultSubject.observeOn(Schedulers.io());
    }

    fun getSessionId(): String {
        return sessionId;
    }

    fun sendAudioChunk(data: String, isFinished: Boolean = false, isInit: Boolean = false) {
        val start = System.currentTimeMillis();
        val body = JSONObject();
        body.put("appid", "YOUR_WECHAT_APP_ID");
        body.put("session_id", sessionId);
        body.put("work_mode", 0);
        body.put("ref_text", refText);
        body.put("eval_mode", 1);
        body.put("score_coeff", 1.0f);
        body.put("service_type", 0);
        // The init request carries no sequence number or audio; transmit requests use the counter
        // and then advance it, so the first chunk after init is seq 0 and the next is 1.
        if (isInit) {
            body.put("mode", "init_stream");
        } else {
            body.put("seq", sequenceNumber);
            body.put("is_end", if (isFinished) 1 else 0);
            body.put("voice_file_type", 1);
            body.put("voice_encode_type", 1);
            body.put("user_voice_form_data", data);
            body.put("mode", "transmit_stream");
            sequenceNumber++;
        }
        Log.i(logTag, "$isFinished $body");
        val bytes = body.toString().toByteArray();
        var httpeConnection: HttpURLConnection? = null
        try {
            httpeConnection = URL(AppConfig.serverUrl("https://api.pr.weixin.qq.com/cgi-bin/wxvoicereco?cmd=19")).openConnection() as HttpURLConnection;
            httpeConnection.requestMethod = "POST";
            httpeConnection.doOutput = true;
            httpeConnection.setRequestProperty("Content-Type", "application/json");
            httpeConnection.setRequestProperty("Content-Length", bytes.size.toString());
            httpeConnection.connectTimeout = 5000;
            // Connecting may take up to 5 s, but each read gives up after 2 s and lands in the
            // catch below.
            httpeConnection.readTimeout = 2000
            httpeConnection.connect();
            val os = httpeConnection.outputStream;
            os.write(bytes);
            os.flush();
            os.close();
            var jsonStr: String = "";
            // Only the first response line is kept, and only on HTTP 200; any other status still
            // emits a result, with an empty body.
            if (httpeConnection.responseCode == 200) {
                jsonStr = BufferedReader(InputStreamReader(httpeConnection.inputStream)).readLine();
            }
            httpeConnection.disconnect();
            Log.i(logTag, "微信判卷返回：$isFinished $jsonStr");
            resultSubject.onNext(SpeechResult(jsonStr, isFinished, sessionId, "ase", System.currentTimeMillis() - start));
        } catch (e: Exception) {
            httpeConnection?.disconnect();
            // Failures also emit, with an empty body and a different tag from the reply path, so
            // subscribers see one result per call.
            resultSubject.onNext(SpeechResult("", isFinished, sessionId, "asr", System.currentTimeMillis() - start));
            e.printStackTrace();
        }
    }

    fun startEvaluation(answer: String, wx_session_id: String): Observable<SpeechResult> {
        refText = answer;
        sessionId = wx_session_id;
        sequenceNumber = 0;
        sendAudioChunk("", false, true);
        return resultSubject;
    }
}
