/*
 * Runs ASRBridge.asr_startRecording end to end against a page made with java.lang.reflect.Proxy.
 * The proxy implements JsBridge, keeps every evalScript argument in scripts and returns null for
 * each call. Microphone.feedApple in setUp supplies the recording. record waits for the single
 * script, strips sendResult( and ), and returns its content keyed by engine name. Tests compare
 * each engine's duration_ms with the WAV file that DrataviaSpeechManager wrote. AppConfig.template
 * is nulled before each test, and the system property one test uses for the speech server's
 * address is cleared after each.
 */
package com.dratavia.taotao.english.speech

import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.web.ASRBridge
import com.dratavia.taotao.english.web.JsBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.lang.reflect.Proxy

/** The page's multi-engine recording (window.ASRBridge -> DrataviaSpeechManager, XunFeiASR, engines). */
@RunWith(RobolectricTestRunner::class)
class DrataviaSpeechManagerTest {
    private val server = StandIn.server
    /** What the bridge ran in the page. */
    private val scripts = ArrayList<String>()
    /**
     * Only evalScript is recorded; any other method call returns null.
     */
    private val page = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(JsBridge::class.java)) { _, method, args ->
        if (method.name == "evalScript") scripts += args[0] as String
        null
    } as JsBridge

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        // With no template, the request's AsrList decides the engines. An empty list gives
        // xunfeiASR and drataviaASR, per the first test.
        AppConfig.template = null
        Microphone.feedApple()
    }

    @After
    fun tearDown() { System.clearProperty("taotao.server.www.speech-api.example") }

    /** Records through asr_startRecording and returns each engine's results from the final sendResult. */
    private fun record(answers: String, asrList: String): JSONObject {
        // With streamType false the tests expect exactly one script, marked isFinished 1.
        ASRBridge(page).asr_startRecording("""{"answers":$answers,"AsrList":$asrList,"streamType":false,"VAD_eos":1}""")
        StandIn.waitFor("the final result", 30) { scripts.isNotEmpty() }
        // single() fails if the bridge ran more than one script.
        val sent = JSONObject(scripts.single().removePrefix("sendResult(").removeSuffix(")"))
        assertEquals(1, sent.getInt("isFinished"))
        return sent.getJSONObject("content")
    }

    /**
     * Each entry carries its engine's answer as a JSON string under result, which is parsed again
     * here.
     */
    private fun answer(results: JSONArray, i: Int = 0) = JSONObject(results.getJSONObject(i).getString("result"))

    /**
     * The duration of the WAV file the manager recorded, which is the reference for each engine's
     * duration_ms.
     */
    private val recordedMs get() = Microphone.durationMs(File(DrataviaSpeechManager.instance.getWavPath()!!))

    @Test
    fun default_engines_report_iFlyteks_text_and_the_speech_servers_answer() {
        val content = record("""["apple"]""", "[]")
        assertEquals(setOf("xunfeiASR", "drataviaASR"), content.keys().asSequence().toSet())
        assertEquals("apple", content.getJSONArray("xunfeiASR").getJSONObject(0).getString("refText"))
        val speech = answer(content.getJSONArray("drataviaASR"))
        // The whole recording reached the speech server, the last part-chunk under 10,240 bytes too.
        assertEquals(recordedMs, speech.getLong("duration_ms"))
        // A positive voiced_ms shows that the server found speech in the recording.
        assertTrue(speech.getLong("voiced_ms") > 0)
    }

    @Test
    fun each_evaluator_scores_the_recording_WeChat_one_session_per_answer() {
        val content = record("""["apple","big red apple"]""", """["wechatASE","hivoiceASE","hivoicePhoneASE"]""")
        val wechat = content.getJSONArray("wechatASE")
        // Two answers give two wechatASE entries, each with its own session_id.
        assertEquals(2, wechat.length())
        val byText = (0..1).map { answer(wechat, it) }.associateBy { it.getJSONObject("result").getString("ref_text") }
        assertNotEquals(byText["apple"]!!.getString("session_id"), byText["big red apple"]!!.getString("session_id"))
        // Said "apple": the one-word answer scores higher than the three-word one.
        assertTrue(byText["apple"]!!.getJSONObject("result").getLong("score") > byText["big red apple"]!!.getJSONObject("result").getLong("score"))
        assertEquals(recordedMs, byText["apple"]!!.getJSONObject("result").getLong("duration_ms"))
        // The two hivoice engines need to match the file only within 100 ms, not exactly.
        for (unisound in listOf("hivoiceASE", "hivoicePhoneASE")) {
            val eval = answer(content.getJSONArray(unisound))
            assertEquals(unisound, 0, eval.getInt("errorCode"))
            assertTrue(unisound, Math.abs(eval.getLong("duration_ms") - recordedMs) < 100)
        }
    }

    @Test
    fun the_templates_service_list_picks_the_engines() {
        // main_speech_services overrides AsrList: xunfeiASR is asked for, but only drataviaASR
        // answers.
        AppConfig.template = AppConfig.gson.fromJson("""{"main_speech_services":["drataviaASR"]}""", com.dratavia.taotao.english.bean.Template::class.java)
        val content = record("""["apple"]""", """["xunfeiASR","drataviaASR"]""")
        assertEquals(setOf("drataviaASR"), content.keys().asSequence().toSet())
    }

    @Test
    fun speech_server_down_still_finishes_with_its_answer_empty() {
        // Nothing listens on port 1 of the loopback address, so drataviaASR's result is an empty
        // string while xunfeiASR still gives one entry.
        System.setProperty("taotao.server.www.speech-api.example", "http://127.0.0.1:1")
        val content = record("""["apple"]""", "[]")
        assertEquals("", content.getJSONArray("drataviaASR").getJSONObject(0).getString("result"))
        assertEquals(1, content.getJSONArray("xunfeiASR").length())
    }
}
