/*
 * Drives WelcomeActivity and SplashActivity against StandIn's server and checks what each leaves
 * behind: the stored template, the keep-alive request and its stamp, a logged-out session after a
 * refused token, the pending link messages in AppConfig, and a log upload ordered by a server
 * instruction. The tests share AppConfig and PrefsHelper state, so each one sets the token or
 * prefs it relies on before it builds a screen. StandIn.waitFor takes a label and a condition and
 * is used wherever the effect appears only after setup has returned.
 */
package com.dratavia.taotao.english

import android.content.Intent
import android.net.Uri
import com.dratavia.taotao.english.singleactivity.SplashActivity
import com.dratavia.taotao.english.singleactivity.WelcomeActivity
import com.dratavia.taotao.english.utils.PrefsHelper
import com.google.gson.JsonObject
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
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** the launch screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val server = StandIn.server

    @Before
    fun pauseFrames() {
        // CatonMonitor asks for every frame: frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Signs in with the same API calls the app makes: it requests a code, reads it back from the
     * server's smsCode, and stores the returned token and putaoid in AppConfig; the token is
     * emptied first so no earlier test's token goes out with these requests.
     */
    private fun signIn(phone: String): String {
        AppConfig.token = ""
        AppConfig.api.requestMessageCode(phone, "+86").blockingFirst()
        val result = AppConfig.api.loginByPhone(phone, server.smsCode(phone), "+86", "test").blockingFirst()
        AppConfig.token = result.token
        AppConfig.drataviaId = result.putaoid.toString()
        return result.token
    }

    @Test
    fun welcomeAppliesTemplateKeepsSessionAliveAndOpensMain() {
        // The stored template has wechat_on 0 and the test later expects 1, so Welcome must take a
        // newer template from the server and write it back to prefs.
        PrefsHelper.putString("template", """{"code":200,"wechat_on":0,"main_speech_services":[],"special_instructions":[]}""")
        signIn("13800000001")
        // Zeroing keeplive lets the later wait tell a fresh stamp apart, since a stamp written by
        // Welcome must be greater than 0.
        PrefsHelper.putLong("keeplive", 0)
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        // nextStartedActivity removes the intent it returns, so the condition is checked again
        // until the intent for MainActivity appears.
        StandIn.waitFor("main screen") { shadowOf(controller.get()).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals(1, AppConfig.template!!.wechat_on)
        assertTrue(PrefsHelper.getString("template")!!.contains("\"wechat_on\":1"))
        assertTrue(StandIn.requested("course/app/token/live"))
        StandIn.waitFor("keep-alive stamp") { PrefsHelper.getLong("keeplive") > 0 }
        assertTrue(AppConfig.isLoggedIn)
        // isFinishing shows that Welcome finished itself after it started MainActivity.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun splashLogsOutAnExpiredTokenAndIgnoresBack() {
        AppConfig.drataviaId = "1"
        // The wait's label says this token draws a 499 from the server, after which Splash must
        // log out and isLoggedIn must turn false.
        AppConfig.token = "expired"
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Back is pressed straight after setup; Splash must not finish, and it still goes on to
        // start the next screen.
        controller.get().onBackPressed()
        assertFalse(controller.get().isFinishing)
        StandIn.waitFor("logout on 499") { !AppConfig.isLoggedIn }
        StandIn.waitFor("main screen") { shadowOf(controller.get()).nextStartedActivity != null }
    }

    @Test
    fun launchLinkReachesWelcomeAndEitherLaunchScreenLeavesItsDataPending() {
        val data = """{"type":"setting_lessons"}"""
        // The link carries JSON, URI-encoded, in its data query parameter; CATEGORY_BROWSABLE is
        // added so that it resolves the way a link opened from a browser does.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("taotao://open?data=" + Uri.encode(data))).addCategory(Intent.CATEGORY_BROWSABLE)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Resolving through the package manager checks that the manifest's intent filters route
        // this link to WelcomeActivity.
        assertEquals(WelcomeActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        try {
            Robolectric.buildActivity(WelcomeActivity::class.java, link).setup()
            StandIn.waitFor("welcome's link") { AppConfig.welcomeLinkMessage != null }
            // The stored message equals the raw JSON, so the data parameter must be decoded before
            // it is kept.
            assertEquals(data, AppConfig.welcomeLinkMessage)
            // SplashActivity's link is the same pending message BaseActivity reads.
            Robolectric.buildActivity(SplashActivity::class.java, link).setup()
            StandIn.waitFor("splash's link") { AppConfig.splashLinkMessage != null }
            assertEquals(data, AppConfig.splashLinkMessage)
        } finally {
            // Both fields are global in AppConfig; clearing them keeps a pending message from
            // reaching later tests.
            AppConfig.welcomeLinkMessage = null
            AppConfig.splashLinkMessage = null
        }
    }

    @Test
    fun serverOrderedLogUploadZipsTheDaysAndReportsIt() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val day = SimpleDateFormat("yyyyMMdd").format(Date())
        File(app.filesDir, "xlog").mkdirs()
        // The file name uses today in yyyyMMdd form, the same day the instruction names as
        // startDay, so a one-day window must pick this file up.
        File(app.filesDir, "xlog/TaoTao_$day.xlog").writeText("a line of log\n")
        // Instruction 77 asks for one day of logs starting today, zipped as log77.zip; the app
        // must upload the zip and report the instruction finished, which removes key 77.
        server.instructions[77L] = JsonObject().apply {
            addProperty("id", 77)
            addProperty("type", "uploadLog")
            add("detail", JsonObject().apply {
                addProperty("startDay", day)
                addProperty("days", 1)
                addProperty("logName", "log77.zip")
            })
        }
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        StandIn.waitFor("the instruction marked finished") { !server.instructions.containsKey(77L) }
        val zip = server.files["/cos/course-xlog-YOUR_COS_APP_ID/Android/log77.zip"]!!
        // A zip archive starts with the bytes PK, so a first byte of 'P' shows that the uploaded
        // data is a zip.
        assertEquals('P'.code.toByte(), zip[0])
    }
}
