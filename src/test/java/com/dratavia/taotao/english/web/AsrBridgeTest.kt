/*
 * These tests drive the window.ASRBridge calls on a web page: start recording, stop, upload to
 * COS, play the recording and stop playback. Microphone feeds the recording, either the apple clip
 * or silence. The page's answers come back as sendResult(...) scripts, which results parses into
 * JSON. Uploads land in StandIn.server's files map under /cos/ plus bucket plus fileName. The
 * audio source is cleared after each test so one test's feed does not reach the next.
 */
package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.speech.DrataviaSpeechManager
import com.dratavia.taotao.english.speech.Microphone
import com.dratavia.taotao.english.web.X5Page.Companion.idle
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

/** window.ASRBridge's five calls as a page makes them on the web screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [X5Scripts::class])
class AsrBridgeTest {
    /**
     * The same map the server serves from; uploads show up here as new keys.
     */
    private val cos = StandIn.server.files

    @Before
    fun setUp() {
        X5Page.setUp()
        // The template is reset so that a value left by another test cannot change what the bridge
        // does.
        AppConfig.template = null
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    private fun X5Page.results() = scripts.filter { it.startsWith("sendResult(") }
        .map { JSONObject(it.removePrefix("sendResult(").removeSuffix(")")) }

    /**
     * Waits until a result with isFinished equal to 1 arrives; earlier results in a streamed
     * recording have 0.
     */
    private fun X5Page.record(params: String) {
        asr { asr_startRecording(params) }
        StandIn.waitFor("the final result", 30) { results().any { it.getInt("isFinished") == 1 } }
    }

    @Test
    fun aStreamedRecordingIsUploadedAndPlayedBack() {
        Microphone.feedApple()
        val page = X5Page("http://page.test/speak")
        page.record("""{"answers":["apple"],"AsrList":[],"streamType":true,"VAD_eos":1}""")
        // Streamed: each engine's answer as it comes, the last one finished.
        val results = page.results()
        // More than one result shows the answers were streamed, and every result before the last
        // is marked unfinished.
        assertTrue(results.size > 1 && results.dropLast(1).all { it.getInt("isFinished") == 0 })
        // An empty AsrList gives results from both engines in the final content.
        assertEquals(setOf("xunfeiASR", "drataviaASR"), results.last().getJSONObject("content").keys().asSequence().toSet())
        // The recorded wav path is taken from the speech manager so the upload can be compared
        // byte for byte.
        val wav = File(DrataviaSpeechManager.instance.getWavPath()!!)
        page.asr { asr_uploadVoiceToCOS("""{"fileName":"asr/u1.wav","bucket":"asr-bucket"}""") }
        StandIn.waitFor("upload") { cos.containsKey("/cos/asr-bucket/asr/u1.wav") }
        assertArrayEquals(wav.readBytes(), cos["/cos/asr-bucket/asr/u1.wav"])
        // Played back: stopped, it doesn't end; played again, it does.
        page.asr { asr_appPlayRecord() }
        // The callback carries a positive duration and the record's id.
        assertTrue(page.script("appStartPlayAudioCallback(").matches(Regex("appStartPlayAudioCallback\\([1-9][0-9.]*,\"dratavia_abc\"\\)")))
        page.asr { asr_appStopPlayRecord() }
        // After stop, 3 s of looper time passes without the play-end callback.
        idle(3000)
        assertFalse(page.scripts.contains("appPlayRecordCallback()"))
        page.asr { asr_appPlayRecord() }
        page.script("appPlayRecordCallback()")
    }

    @Test
    fun stopEndsASilentRecordingAndNoBucketMeansNoUpload() {
        // An empty array means every read returns zeros, so the recording hears only silence.
        Microphone.feed(ByteArray(0))
        val page = X5Page("http://page.test/speak")
        page.asr { asr_startRecording("""{"answers":["apple"],"AsrList":["xunfeiASR"],"streamType":false,"VAD_eos":1}""") }
        idle(1000)
        // With silence, the final result only comes after the explicit stop.
        page.asr { asr_stopRecording() }
        StandIn.waitFor("the final result", 30) { page.results().any { it.getInt("isFinished") == 1 } }
        // With no bucket given, nothing is uploaded, which the check below confirms after a second
        // of looper time.
        page.asr { asr_uploadVoiceToCOS("""{"fileName":"asr/u2.wav"}""") }
        idle(1000)
        assertFalse(cos.keys.any { it.endsWith("asr/u2.wav") })
    }
}
