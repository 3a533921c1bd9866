package com.dratavia.taotao.english.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.bean.UnisoundPhonics
import com.dratavia.taotao.english.speech.Microphone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.io.File

/** The page's iFlytek recording (XunSpeechManager) with WeChat's or Unisound's evaluation. */
@RunWith(RobolectricTestRunner::class)
class XunSpeechManagerTest {
    /**
     * Read while the test is being built, so this instance gets a fresh LocalBroadcastManager
     * before setUp registers the receiver on it.
     */
    private val server = StandIn.server
    private val broadcasts = ArrayList<String>()

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        // Both tip actions go into one list, so their order can be checked.
        val filter = IntentFilter(AppConfig.actionNotTell).apply { addAction(AppConfig.actionNotTellCancel) }
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!! }
        }, filter)
    }

    @After
    fun tearDown() { System.clearProperty("taotao.server.api.pr.weixin.qq.com") }

    /** Starts a recording as the page's startIFlyRecording does and waits for the final result. */
    private fun record(asrFree: Boolean = false, phonics: UnisoundPhonics? = null, stop: Boolean = false): JSONObject {
        var result: JSONObject? = null
        XunSpeechManager.instance.startRecognition("apple", asrFree = asrFree, phonics = phonics, wx_session_id = "s${System.nanoTime()}",
            resultCallback = { if (it?.getInt("isFinished") == 1) result = it })
        // Silence never ends the recording on its own, so after the no-voice tip the test ends it
        // through handleTimeout.
        if (stop) {
            StandIn.waitFor("no voice") { AppConfig.actionNotTell in broadcasts }
            XunSpeechManager.instance.handleTimeout()
        }
        StandIn.waitFor("the final result", 20) { result != null }
        return result!!
    }

    /**
     * For content of the form "text||json", everything after the first || is parsed as the
     * evaluation.
     */
    private fun evaluation(result: JSONObject) = JSONObject(result.getString("content").substringAfter("||"))

    @Test
    fun saying_apple_gives_WeChats_score_of_the_whole_recording() {
        Microphone.feedApple()
        val result = record()
        val wav = File(result.getString("path"))
        val answer = evaluation(result).getJSONObject("result")
        assertEquals("ase", result.getString("from"))
        assertEquals("apple", answer.getString("ref_text"))
        // Every recorded byte reached WeChat, the last part-chunk under 10,240 bytes too.
        assertEquals(Microphone.durationMs(wav), answer.getLong("duration_ms"))
        // The spoken part of the apple clip must be between 200 and 400 ms long, and its score
        // must be above 50.
        assertTrue(answer.getLong("voiced_ms") in 200..400)
        assertTrue(answer.getLong("score") > 50)
    }

    @Test
    fun silence_tells_the_page_no_voice_and_stopping_scores_zero() {
        // An empty feed leaves the microphone silent.
        Microphone.feed(ByteArray(0))
        val result = record(stop = true)
        // Exactly two tips in this order: no voice, then its cancel once the recording is stopped.
        assertEquals(listOf(AppConfig.actionNotTell, AppConfig.actionNotTellCancel), broadcasts)
        val answer = evaluation(result).getJSONObject("result")
        assertEquals(0, answer.getLong("voiced_ms"))
        assertEquals(0, answer.getLong("score"))
    }

    @Test
    fun a_microphone_that_fails_still_ends_with_WeChats_result() {
        // Every read fails with -1; the result must still come from the ase branch, carrying error
        // code 20006.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = -1
        } }
        val result = record()
        assertEquals("ase", result.getString("from"))
        assertEquals(20006, result.getInt("errorCode"))
    }

    @Test
    fun released_within_5_s_no_voice_tip_follows() {
        // Timers on the computation scheduler now run on this TestScheduler, so the 5 s no-voice
        // wait passes only when the test advances it.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            // A microphone that has given nothing yet: no speech, and no end of the wait for it.
            var reads = 0
            ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = 0.also { reads++ }
            } }
            XunSpeechManager.instance.startRecognition("apple", wx_session_id = "s${System.nanoTime()}", resultCallback = {})
            StandIn.waitFor("recording") { reads > 0 }
            ShadowLooper.idleMainLooper()
            XunSpeechManager.instance.release()
            // Advancing 6 s, past the 5 s wait, after release must send no tip.
            clock.advanceTimeBy(6, TimeUnit.SECONDS)
            ShadowLooper.idleMainLooper()
            assertEquals(emptyList<String>(), broadcasts)
        } finally {
            // Puts the default computation scheduler back for later tests.
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    @Test
    fun WeChat_unreachable_still_ends_with_a_result_without_score() {
        // Sends the scoring host to an address with no server, so the scoring request fails.
        System.setProperty("taotao.server.api.pr.weixin.qq.com", "http://127.0.0.1:1")
        Microphone.feedApple()
        val result = record()
        // The result falls back to "asr" with empty text on both sides of ||, but the recording is
        // still longer than a bare 44-byte WAV header.
        assertEquals("asr", result.getString("from"))
        assertEquals("||", result.getString("content"))
        assertTrue(File(result.getString("path")).length() > 44)
    }

    @Test
    fun the_phonics_branch_sends_the_recording_as_mp3_to_Unisound() {
        Microphone.feedApple()
        // asrFree together with phonics picks the phonics branch, which reports "yunzhisheng" and
        // uploads to /eval/mp3.
        val result = record(asrFree = true, phonics = UnisoundPhonics(1.0, "E", mapOf("word" to "apple")))
        val answer = evaluation(result)
        assertEquals("yunzhisheng", result.getString("from"))
        assertEquals(0, answer.getInt("errorCode"))
        // MP3 frames pad the audio a little: the decoded length is the recording's, give or take 100 ms.
        assertTrue(Math.abs(answer.getLong("duration_ms") - Microphone.durationMs(File(result.getString("path")))) < 100)
        assertTrue(answer.getLong("score") > 50)
        assertTrue(StandIn.requested("/eval/mp3"))
    }
}
