package com.dratavia.taotao.english.audio

import android.media.AudioManager
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.extensions.md5Hex
import com.dratavia.taotao.english.speech.Microphone
import com.dratavia.taotao.english.utils.StorageUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** AudioPlayer and AudioDownloadManager, called as the page's bridges call them. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    /**
     * Reading StandIn.server while the test is being built resets the server when a new test class
     * starts, and points the taotao.server property at it.
     */
    private val server = StandIn.server
    private val player = AudioPlayer.instance
    /**
     * Stays -1 until onPrepared reports a length, so `duration > 0` is the sign that a play has
     * started.
     */
    private var duration = -1f
    private val progress = ArrayList<Float>()
    private var completed = 0

    @Before
    fun setUp() = ShadowChoreographer.setPaused(true)

    /** A URL on the stand-in server serving the test wav, new for each call. */
    private fun servedUrl(): String {
        // The nanoTime suffix gives each call its own path, so no earlier download is already
        // cached under the same URL hash.
        val path = "/files/speech/apple${System.nanoTime()}.wav"
        server.files[path] = Microphone.appleWav
        return server.url() + path
    }

    /** As X5WebViewFragment.appAudioPlay plays a page's audio. */
    private fun play(url: String) = player.playWithProgress(url, onProgressInterval = { progress += it },
        onComplete = { completed++ }, onPrepared = { duration = it })

    /** Runs the main looper with the clock in step with real time, for the 100 ms progress ticker. */
    private fun idle(ms: Long) = repeat((ms / 50).toInt()) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(50) }

    /**
     * Read by reflection from the player's private field, so the test sees the same stream the
     * player changes.
     */
    private val audioManager: AudioManager
        get() = AudioPlayer::class.java.getDeclaredField("audioManager").apply { isAccessible = true }.get(player) as AudioManager
    private val volume get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    @Test
    fun a_url_plays_through_its_cache_file_with_duration_and_progress() {
        val url = servedUrl()
        play(url)
        StandIn.waitFor("the end of playback") { completed == 1 }
        // 4929 / 16000 ≈ 0.308, so the prepared duration must be within 0.01 of that.
        assertEquals(4929 / 16000f, duration, 0.01f)
        assertArrayEquals(Microphone.appleWav, File(StorageUtils.audioDirPath, "abc.${url.md5Hex()}").readBytes())
        // Progress values must never go backwards and never pass the duration.
        assertTrue(progress.isNotEmpty() && progress.zipWithNext().all { (a, b) -> a <= b } && progress.last() <= duration)
        // Played again, it comes from the cache.
        play(url)
        StandIn.waitFor("the second playback") { completed == 2 }
        // Across both plays the server saw the path only once, so the second play was served from
        // the cache file.
        assertEquals(1, server.requests.count { it.contains(url.substringAfter(server.url())) })
    }

    @Test
    fun audio_the_server_cant_give_still_completes_and_is_not_cached() {
        // The server has no file at this path: playback must still complete and must leave no
        // cache file.
        val missing = server.url() + "/files/speech/none${System.nanoTime()}.mp3"
        play(missing)
        StandIn.waitFor("completion of a missing file") { completed == 1 }
        assertFalse(File(StorageUtils.audioDirPath, "abc.${missing.md5Hex()}").exists())
        // An address with no server behind it, so the connection itself fails.
        play("http://127.0.0.1:1/unreachable.mp3")
        StandIn.waitFor("completion without a connection") { completed == 2 }
    }

    @Test
    fun pause_holds_the_position_resume_goes_on_stop_ends_without_completion() {
        play(servedUrl())
        StandIn.waitFor("playback") { duration > 0 }
        player.pause()
        idle(200)
        // The position is taken once the pause has settled, and it must not change over a further
        // 400 ms of ticks.
        val held = progress.last()
        idle(400)
        assertEquals(held, progress.last())
        assertEquals(0, completed)
        player.resume()
        StandIn.waitFor("the end after resuming") { completed == 1 }
        // Reset so that the wait below sees the second play's onPrepared and not the first one's.
        duration = -1f
        play(servedUrl())
        StandIn.waitFor("the second playback") { duration > 0 }
        player.stop()
        // 600 ms after stop, completed is still 1, so stop does not call onComplete.
        idle(600)
        assertEquals(1, completed)
    }

    @Test
    fun a_new_play_releases_the_player_still_preparing_the_last_one() {
        val (first, second) = listOf(servedUrl(), servedUrl())
        // Both URLs are cached in advance, so neither play has to download.
        for (url in listOf(first, second)) File(StorageUtils.audioDirPath, "abc.${url.md5Hex()}").writeBytes(Microphone.appleWav)
        val wav = File.createTempFile("rec", ".wav").apply { writeBytes(Microphone.appleWav) }
        var ended = 0
        play(first)
        // Three plays start back to back; completed stays 0 because the first two players are
        // released while they prepare, and only the last play's callback runs.
        player.playFile(wav, false, { completed++ }, null)
        player.playUrl(second, onComplete = { ended++ })
        StandIn.waitFor("the last one's end") { ended == 1 }
        idle(1000)
        assertEquals(0, completed)
    }

    @Test
    fun a_recording_plays_louder_and_the_volume_comes_back_after_it_ends_or_is_stopped() {
        // A starting volume of 5 leaves room for the doubled 10 expected while the recording
        // plays.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val before = volume
        val wav = File.createTempFile("rec", ".wav").apply { writeBytes(Microphone.appleWav) }
        // As asr_appPlayRecord plays the recording.
        player.playFile(wav, true, { completed++ }, { duration = it })
        StandIn.waitFor("playback") { duration > 0 }
        // A true second argument to playFile doubles the music volume while it plays: 5 becomes
        // 10.
        assertEquals(before * 2, volume)
        StandIn.waitFor("the end") { completed == 1 }
        assertEquals(before, volume)
        duration = -1f
        player.playFile(wav, true, { completed++ }, { duration = it })
        StandIn.waitFor("playback") { duration > 0 }
        // Stopping partway must also put the volume back at once, without any looper idling.
        player.stop()
        assertEquals(before, volume)
    }
}
