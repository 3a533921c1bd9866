/*
 * These tests drive the app's video screens under Robolectric against clips served by
 * StandIn.server. Clips builds a minimal MP4 whose header carries only a duration and a frame size
 * and registers it, with an optional .srt subtitle, in the server's files map. Each test opens a
 * screen with an Intent, waits for it to become ready, then moves the main looper's clock with
 * idle so playback, bar hiding and end of clip happen without real waiting. Frames are paused
 * before every test, so slide animations are finished by hand with endSlide. Seeking is done by
 * calling the SeekBar's own change listener, and results are read from the finished activity.
 */
package com.dratavia.taotao.english.video

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Transformation
import android.widget.SeekBar
import android.widget.TextView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.singleactivity.GuideVideoActivity
import com.dratavia.taotao.english.singleactivity.ReplayActivity
import com.dratavia.taotao.english.singleactivity.SimpleVideoActivity
import com.dratavia.taotao.english.singleactivity.VideoPlayActivity
import com.dratavia.taotao.english.utils.PrefsHelper
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/** Moves the main looper's clock on by ms, running what falls due (the players' clocks follow it). */
private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** Runs a view's slide to its end, as drawing frames would (Robolectric draws none). */
private fun View.endSlide() = animation?.run { getTransformation(0, Transformation()); getTransformation(10_000, Transformation()) }

/** A tiny MP4 (ftyp + moov with mvhd and one tkhd) the stand-in players read their length from, served with an .srt beside it. */
private object Clips {
    /**
     * Each box is a 4-byte big-endian size that includes its own 8-byte header, then a 4-byte
     * type, then the payload.
     */
    private fun box(type: String, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size).putInt(8 + payload.size).put(type.toByteArray()).put(payload).array()

    /**
     * The mvhd payload holds version/flags, creation and modification times, then a timescale of
     * 1000 and the duration, so the duration is read in milliseconds; tkhd holds width and height
     * at offset 76 as 16.16 fixed-point numbers, hence the shift by 16.
     */
    fun mp4(durationMs: Int, width: Int = 640, height: Int = 360): ByteArray {
        val mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs).array()
        val tkhd = ByteBuffer.allocate(84).apply { position(76); putInt(width shl 16); putInt(height shl 16) }.array()
        return box("ftyp", "isom\u0000\u0000\u0002\u0000isom".toByteArray()) + box("moov", box("mvhd", mvhd) + box("trak", box("tkhd", tkhd)))
    }

    /** Serves name.mp4 (and name.srt when srt) from the stand-in server; returns the video's URL. */
    fun serve(durationMs: Int, srt: Boolean = true): String {
        // The nanoTime suffix gives each clip its own name, so clips served by different tests
        // never overwrite each other in the shared files map.
        val name = "/files/clip${System.nanoTime()}"
        StandIn.server.files["$name.mp4"] = mp4(durationMs)
        // The subtitle is served under the same base name as the video, which is where the screens
        // are expected to look for it.
        if (srt) StandIn.server.files["$name.srt"] = "1\n00:00:00,000 --> 00:00:02,000\nHello!\n".toByteArray()
        return StandIn.server.url() + "$name.mp4"
    }
}

/** SimpleVideoActivity, opened by the web screen for .mp4 URLs. */
@RunWith(RobolectricTestRunner::class)
class SimpleVideoActivityTest {
    @Before
    fun pauseFrames() {
        // With frames paused, animations do not advance on their own; the tests end them with
        // endSlide.
        ShadowChoreographer.setPaused(true)
    }

    private fun open(url: String) = Robolectric.buildActivity(SimpleVideoActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SimpleVideoActivity::class.java)
                    .putExtra("url", url).putExtra("guidevideo", false)).setup().get()

    /**
     * Returns the TextView's text as a String so it can be compared with strings like 02:05.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun playsWithSubtitlesHidesBarsSeeksAndEndsWithOk() {
        // 125 000 ms is shown as 02:05.
        val url = Clips.serve(125_000)
        val screen = open(url)
        StandIn.waitFor("ready") { screen.text(R.id.video_time_all) == "02:05" }
        // Maps the video path to its .srt path to check that the screen asked the server for the
        // subtitle file.
        assertTrue(StandIn.requested(url.substringAfter(StandIn.server.url()).replace(".mp4", ".srt")))
        assertTrue(screen.shown(R.id.video_zimu))
        assertTrue(screen.shown(R.id.video_bottom))
        // After about a second of playback the top and bottom bars start to slide away; the slides
        // are then finished by hand because no frames are drawn.
        idle(1100)
        listOf(R.id.video_bottom, R.id.video_top).forEach { screen.findViewById<View>(it).endSlide() }
        assertFalse(screen.shown(R.id.video_bottom))
        assertFalse(screen.shown(R.id.video_top))
        // A tap on the video area brings both bars back.
        screen.findViewById<View>(R.id.video_content).performClick()
        idle(400)
        assertTrue(screen.shown(R.id.video_bottom))
        assertTrue(screen.shown(R.id.video_top))

        val bar = screen.findViewById<SeekBar>(R.id.video_seekBar)
        // Setting progress from code does not call the tracking callbacks, so the test calls the
        // bar's own listener around the change to act like a user drag.
        val drag = shadowOf(bar).onSeekBarChangeListener
        drag.onStartTrackingTouch(bar)
        bar.progress = 50
        drag.onStopTrackingTouch(bar)
        // The bar runs to 100, so 50 is half of 125 s, 62.5 s, shown in whole seconds as 01:02.
        assertEquals("01:02", screen.text(R.id.video_time))
        idle(1000)
        // A range is accepted because the exact second depends on when the position poll runs
        // after the looper moves on.
        StandIn.waitFor("a poll after the seek", 3) { screen.text(R.id.video_time) in "01:03".."01:05" }
        assertTrue(bar.progress in 50..52)

        // 63 s more takes playback past the 125 s end from about 63 s, which closes the screen.
        idle(63_000)
        StandIn.waitFor("the end") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun withoutSrtPlaysBareAndAMissingVideoShowsAnErrorThatCloses() {
        val bare = open(Clips.serve(2_000, srt = false))
        StandIn.waitFor("ready") { bare.text(R.id.video_time_all) == "00:02" }
        assertFalse(bare.shown(R.id.video_zimu))
        // The 2 s clip is expected to reach its end and close the screen while the test waits.
        StandIn.waitFor("the bare clip's end") { bare.isFinishing }

        val missing = open(StandIn.server.url() + "/files/no-such-clip.mp4")
        StandIn.waitFor("the error dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The dialog's message must be this exact text.
        assertEquals("加载失败了，请重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The negative button of the error dialog closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(100)
        assertTrue(missing.isFinishing)
    }

    @Test
    fun subtitleButtonTogglesCaptionsAndAUserPauseSurvivesLeavingTheScreen() {
        val controller = Robolectric.buildActivity(SimpleVideoActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), SimpleVideoActivity::class.java).putExtra("url", Clips.serve(60_000))).setup()
        val screen = controller.get()
        StandIn.waitFor("ready") { screen.text(R.id.video_time_all) == "01:00" }
        // The player view is the first child of video_content, and its subtitle view is what the
        // video_zimu button shows and hides.
        val captions = (screen.findViewById<ViewGroup>(R.id.video_content).getChildAt(0) as PlayerView).subtitleView
        screen.findViewById<View>(R.id.video_zimu).performClick()
        assertEquals(View.GONE, captions.visibility)
        screen.findViewById<View>(R.id.video_zimu).performClick()
        assertEquals(View.VISIBLE, captions.visibility)

        // A click while playing pauses, and an unselected play button marks the paused state.
        screen.findViewById<View>(R.id.video_play).performClick()
        assertFalse(screen.findViewById<View>(R.id.video_play).isSelected)
        val bar = screen.findViewById<SeekBar>(R.id.video_seekBar)
        val at = bar.progress
        // Going through onPause and onResume must not restart a video the user paused.
        controller.pause().resume()
        idle(30_000)
        // The real-time sleep gives the player's own threads time to act before the looper is
        // drained again; an unchanged bar shows playback stayed paused.
        Thread.sleep(400)
        ShadowLooper.idleMainLooper()
        assertEquals(at, bar.progress)
        assertFalse(screen.isFinishing)
    }
}

/** VideoPlayActivity, the other version opened by the newer web screen for .mp4 URLs. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayActivityTest {
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    @Test
    fun playsSeeksAndEndsWithOk() {
        // VideoPlayActivity gets only the url extra here.
        val screen = Robolectric.buildActivity(VideoPlayActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity::class.java).putExtra("url", Clips.serve(90_000))).setup().get()
        val total = screen.findViewById<TextView>(R.id.video_time_all)
        // 90 000 ms is shown as 01:30.
        StandIn.waitFor("ready") { total.text.toString() == "01:30" }
        assertTrue(screen.findViewById<View>(R.id.video_zimu).visibility == View.VISIBLE)
        val bar = screen.findViewById<SeekBar>(R.id.video_seekBar)
        val drag = shadowOf(bar).onSeekBarChangeListener
        drag.onStartTrackingTouch(bar)
        bar.progress = 90
        drag.onStopTrackingTouch(bar)
        // Progress 90 out of 100 of 90 s is 81 s, shown as 01:21.
        assertEquals("01:21", screen.findViewById<TextView>(R.id.video_time).text.toString())
        // 10 s from 81 s passes the 90 s end.
        idle(10_000)
        StandIn.waitFor("the end") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}

/** ReplayActivity, ijkplayer on a TextureRenderView, opened by the web screen for other URLs (HLS). */
@RunWith(RobolectricTestRunner::class)
class ReplayActivityTest {
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Two segments of 10.0 s and 5.5 s give a 15.5 s playlist; the segment files themselves are
     * not served.
     */
    private fun playlist(): String {
        val name = "/files/replay${System.nanoTime()}.m3u8"
        StandIn.server.files[name] = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:5.5,\nseg1.ts\n#EXT-X-ENDLIST\n".toByteArray()
        return StandIn.server.url() + name
    }

    /**
     * Returns the controller without setting it up, so tests can drive the lifecycle themselves.
     */
    private fun open(url: String) = Robolectric.buildActivity(ReplayActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ReplayActivity::class.java)
                    .putExtra("url", url).putExtra("replay_title", "Lesson 3").putExtra("replay_time", "2019-05-01"))

    @Test
    fun playsTheReplaySeeksAndEndsWithOk() {
        val screen = open(playlist()).setup().get()
        assertEquals("Lesson 3", screen.findViewById<TextView>(R.id.replay_control_title).text.toString())
        assertEquals("2019-05-01", screen.findViewById<TextView>(R.id.replay_control_time).text.toString())
        val bar = screen.findViewById<SeekBar>(R.id.replay_seekbar)
        // The seek bar is enabled once the player is prepared.
        StandIn.waitFor("prepared") { bar.isEnabled }
        // The bar counts milliseconds, so its max is the full 15 500 ms, while the duration label
        // shows whole seconds, 00:15.
        assertEquals(15_500, bar.max)
        assertEquals("00:15", screen.findViewById<TextView>(R.id.replay_duration).text.toString())

        val drag = shadowOf(bar).onSeekBarChangeListener
        drag.onStartTrackingTouch(bar)
        bar.progress = 12_000
        drag.onStopTrackingTouch(bar)
        idle(1000)
        // A seek to 12 000 ms plus 1 s of play reads 00:13.
        assertEquals("00:13", screen.findViewById<TextView>(R.id.replay_current_position).text.toString())
        // 3 s more passes the 15.5 s end.
        idle(3_000)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun playedAgainAfterAPauseTheTimeMovesOnAndClosingPausedReleasesThePlayer() {
        val controller = open(playlist()).setup()
        val screen = controller.get()
        StandIn.waitFor("prepared") { screen.findViewById<SeekBar>(R.id.replay_seekbar).isEnabled }
        val play = screen.findViewById<View>(R.id.replay_play)
        // The first click pauses; the 2 s idle that follows must not move the position.
        play.performClick()
        idle(2000)
        play.performClick()
        idle(2500)
        // Only the 2.5 s played after the second click count, which reads as 00:02; if the paused
        // 2 s had also counted, it would read 00:04.
        assertEquals("00:02", screen.findViewById<TextView>(R.id.replay_current_position).text.toString())
        play.performClick()
        // The player is read from the activity's mediaPlayer field so it can be inspected after
        // the activity is destroyed.
        val player = ReflectionHelpers.getField<IjkMediaPlayer>(screen, "mediaPlayer")
        controller.pause().stop().destroy()
        // A null data source after destroy shows the player was released while paused.
        assertNull(player.dataSource)
    }

    @Test
    fun leavingWhilePreparingClosesTheScreen() {
        // Port 0 binds a free port, and the socket never answers, so preparation cannot finish;
        // use closes it when the test ends.
        ServerSocket(0).use { silent ->
            val controller = open("http://localhost:${silent.localPort}/live.m3u8").setup()
            // Pausing while still preparing closes the screen instead of leaving it waiting.
            controller.pause()
            assertTrue(controller.get().isFinishing)
        }
    }
}

/** GuideVideoActivity: plays the guide, then RESULT_OK and the per-user "guidevideo" flag. */
@RunWith(RobolectricTestRunner::class)
class GuideVideoActivityTest {
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        // The guide flag is stored per user under guidevideo plus drataviaId, here guidevideo9001,
        // and is reset to false before each test.
        AppConfig.drataviaId = "9001"
        PrefsHelper.putBoolean("guidevideo9001", false)
    }

    /**
     * The shared path for every guide test: open, wait for the clip to end, then check RESULT_OK.
     */
    private fun play(intent: Intent): Activity {
        val screen = Robolectric.buildActivity(GuideVideoActivity::class.java, intent).setup().get()
        StandIn.waitFor("the end") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        return screen
    }

    @Test
    fun watchedGuideReturnsOkAndIsRemembered() {
        play(Intent(RuntimeEnvironment.getApplication(), GuideVideoActivity::class.java).putExtra("url", Clips.serve(2_000)))
        // Without a guidevideo extra the screen counts as the guide and sets the user's flag.
        assertTrue(PrefsHelper.getBoolean("guidevideo9001", false))
    }

    @Test
    fun callerThatSaysNotTheGuideLeavesTheFlag() {
        play(Intent(RuntimeEnvironment.getApplication(), GuideVideoActivity::class.java)
                .putExtra("url", Clips.serve(2_000)).putExtra("guidevideo", false))
        // An explicit guidevideo false still gives RESULT_OK but leaves the flag unset.
        assertFalse(PrefsHelper.getBoolean("guidevideo9001", false))
    }
}
