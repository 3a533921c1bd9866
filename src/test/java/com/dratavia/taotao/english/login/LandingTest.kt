package com.dratavia.taotao.english.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** the landing screens (image or looping video, then register, log in or look around). */
@RunWith(RobolectricTestRunner::class)
class LandingTest {
    /**
     * Read while the test is being built, so the server is reset when the test class starts and
     * the app points at it.
     */
    private val server = StandIn.server

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
    }

    /** The extras a ConfigResultData carries. */
    private fun landing(showType: Int, file: String) = Intent().putExtra("showType", showType)
        .putExtra("pageShowURL", "${server.url()}/files/$file")
        .putExtra("firstButtonName", "免费注册").putExtra("secondButtonName", "已有账号登录")

    /**
     * A click listener on loginstart_btn01 is taken as the sign that the screen is open.
     */
    private fun <A : Activity> A.waitUntilOpen(): A = also { StandIn.waitFor("buttons") { button(R.id.loginstart_btn01).hasOnClickListeners() } }

    private fun Activity.button(id: Int) = findViewById<TextView>(id)

    /** Taps a button that opens the login screen; the login screen answers OK. */
    private fun FragmentActivity.loginThrough(id: Int): Int {
        button(id).performClick()
        // The tap must start LoginActivity for a result; its "action" extra is returned, or -1 if
        // it has none.
        val login = shadowOf(this).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        shadowOf(this).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        return login.intent.getIntExtra("action", -1)
    }

    /** After the video's headers are read, the no-network note goes and the view takes the video's shape. */
    private fun Activity.assertVideoShown() {
        StandIn.waitFor("video prepared") { findViewById<View>(R.id.loginstart_nonet).visibility == View.GONE }
        val video = findViewById<AutoFitTextureView>(R.id.loginstart_playerview)
        video.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        // Measured at exactly 1080 × 1920, the view keeps the 640:360 shape: 1080 × 360 / 640 =
        // 607 in integer arithmetic.
        assertEquals(1080 * 360 / 640, video.measuredHeight)
        // The screen is kept on while the video loops.
        assertTrue(window.decorView.keepScreenOn)
    }

    @Test
    fun loginStartShowsTheImageAndRegistersThroughLogin() {
        val start = Robolectric.buildActivity(LoginStartActivity::class.java, landing(0, "landing.png")).setup().get().waitUntilOpen()
        assertEquals("免费注册", start.button(R.id.loginstart_btn01).text.toString())
        assertEquals("已有账号登录", start.button(R.id.loginstart_btn02).text.toString())
        assertEquals(View.VISIBLE, start.findViewById<View>(R.id.loginstart_background).visibility)
        StandIn.waitFor("image fetched") { StandIn.requested("/files/landing.png") }
        // The register button opens login with action 5, and an OK from login finishes the landing
        // screen with RESULT_OK.
        assertEquals(5, start.loginThrough(R.id.loginstart_btn01))
        assertTrue(start.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(start).resultCode)
    }

    @Test
    fun loginStartLoopsTheVideoIgnoresBackAndLetsAGuestLeave() {
        val start = Robolectric.buildActivity(LoginStartActivity::class.java, landing(1, "landing.mp4")).setup().get().waitUntilOpen()
        start.assertVideoShown()
        // Back is ignored, so the screen stays open.
        start.onBackPressed()
        assertFalse(start.isFinishing)
        // loginstart_go lets the user look around: the screen finishes with RESULT_CANCELED.
        start.button(R.id.loginstart_go).performClick()
        assertTrue(start.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(start).resultCode)
    }

    @Test
    fun withoutAPageAddressBothScreensStillOfferTheirButtons() {
        // No showType and no pageShowURL, yet both screens must still set up their buttons.
        val bare = Intent().putExtra("firstButtonName", "免费注册").putExtra("secondButtonName", "已有账号登录")
        Robolectric.buildActivity(LoginStartActivity::class.java, bare).setup().get().waitUntilOpen()
        Robolectric.buildActivity(LoginOneActivity::class.java, bare).setup().get().waitUntilOpen()
    }

    @Test
    fun loginOneLoopsTheVideoAndLogsInThroughLogin() {
        val one = Robolectric.buildActivity(LoginOneActivity::class.java, landing(1, "landing.mp4")).setup().get().waitUntilOpen()
        assertEquals("已有账号登录", one.button(R.id.loginstart_btn02).text.toString())
        one.assertVideoShown()
        one.onBackPressed()
        assertFalse(one.isFinishing)
        // On LoginOneActivity the login button sends action 0.
        assertEquals(0, one.loginThrough(R.id.loginstart_btn02))
        assertTrue(one.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(one).resultCode)
    }
}
