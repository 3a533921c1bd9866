/*
 * Starts MainActivity with no session before each test and sends it Flutter method calls on the
 * channels named in the companion object, recording each reply in an Answer. The tests then play
 * the other side of what MainActivity starts: they sign in through the API, hand activity results
 * back with receiveResult, and read the server's stored account, the started intents, toasts and
 * MTA log lines. Some calls are answered only after a login or name screen returns, so the tests
 * check answered both before and after those results. StandIn.waitFor covers replies that come
 * back from background requests.
 */
package com.dratavia.taotao.english

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.singleactivity.NameActivity
import com.dratavia.taotao.english.web.X5WebActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** the Flutter side's channel calls, handed to MainActivity through the Flutter stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The server is shared, so each test signs in with its own phone number to keep the accounts
     * apart.
     */
    private val server = StandIn.server
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * main reads the controller each time, so it always refers to the activity built in the latest
     * setUp.
     */
    private val main get() = controller.get()

    /** What a channel call answered. */
    class Answer : MethodChannel.Result {
        // answered tells a pending call apart from one answered with null, since value stays null
        // in both cases.
        var answered = false
        var value: Any? = null
        var error: String? = null
        // As the Flutter engine does, a second answer to one call is refused.
        private fun answer() = check(!answered) { "Reply already submitted" }.also { answered = true }
        override fun success(result: Any?) { answer(); value = result }
        // A null error code is stored as an empty string, so error != null still marks the call as
        // failed.
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { answer(); error = errorCode ?: "" }
        // notImplemented counts as an error, so a channel without the method fails any test that
        // asserts error is null.
        override fun notImplemented() { answer(); error = "notImplemented" }
    }

    @Before
    fun setUp() {
        // CatonMonitor asks for every frame: frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
        // Token and user are cleared before setup so MainActivity starts logged out, which the
        // login and notLoggedIn tests rely on.
        AppConfig.token = ""
        AppConfig.user = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * call asserts that send returned true, meaning a handler took the call on that channel; the
     * Answer may come back still unanswered when the reply is due later.
     */
    private fun call(channel: String, method: String, args: Any? = null): Answer {
        val answer = Answer()
        assertTrue(main.flutterView.send(channel, MethodCall(method, args), answer))
        return answer
    }

    /**
     * Besides logging in, this adds a profile named Amy with gender "1" and loads it as
     * AppConfig.user; getUserInfo later reports that profile as isMale false.
     */
    private fun signIn(phone: String) {
        AppConfig.api.requestMessageCode(phone, "+86").blockingFirst()
        val result = AppConfig.api.loginByPhone(phone, server.smsCode(phone), "+86", "test").blockingFirst()
        AppConfig.token = result.token
        AppConfig.drataviaId = result.putaoid.toString()
        AppConfig.api.addUser("1", "", "Amy", "2016-05-01").blockingFirst()
        AppConfig.user = AppConfig.api.getUser_v3().blockingFirst()
    }

    @Test
    fun getUserInfoAnswersTheUserOrAfterLogin() {
        val loggedOut = call(USER, "getUserInfo")
        // This removes the login intent that getUserInfo started; the same intent is passed back
        // to receiveResult so that the result matches the request.
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertFalse(loggedOut.answered)
        // A call answered at once while the login is open leaves getUserInfo's answer pending.
        assertTrue(call(PARAMS, "getParam").answered)
        signIn("13900000001")
        // Only after RESULT_OK, with the session now set, is the held getUserInfo call answered
        // with the signed-in user.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        val user = loggedOut.value as Map<*, *>
        assertEquals("Amy", user["name"])
        assertEquals(false, user["isMale"])
        assertEquals("2016-05-01", user["birthday"])
        // Once the user is logged in, getUserInfo is answered at once instead of opening a login.
        assertEquals((call(USER, "getUserInfo").value as Map<*, *>)["name"], "Amy")
    }

    @Test
    fun signOutClearsTheSessionAndBroadcastsBeforeLogin() {
        signIn("13900000002")
        // This records whether a started activity is already queued when the logout broadcast
        // arrives; false means the broadcast went out before LoginActivity was started.
        var loginStartedAtBroadcast: Boolean? = null
        LocalBroadcastManager.getInstance(main).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loginStartedAtBroadcast = shadowOf(main).peekNextStartedActivity() != null
            }
        }, IntentFilter("com.dratavia.taotao.english.logout"))
        call(USER, "signOut")
        assertEquals(false, loginStartedAtBroadcast)
        assertEquals("", AppConfig.token)
        assertNull(AppConfig.user)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun setUserInfoUploadsALocalPhotoFirst() {
        signIn("13900000003")
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "head.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // headUrl is a local file path, so the photo must be uploaded before the profile is saved;
        // the birthday is a date-time string.
        val answer = call(USER, "setUserInfo", mapOf("isMale" to true, "name" to "Tom", "headUrl" to photo.path, "birthday" to "2015-06-01T00:00:00.000"))
        StandIn.waitFor("profile saved") { answer.answered }
        assertNull(answer.error)
        val account = server.account("13900000003")
        assertEquals("Tom", account.engName)
        // isMale true is stored on the server as gender "0", the reverse of the "1" that maps to
        // false.
        assertEquals("0", account.gender)
        // The saved photo is a server URL under /files/, not the local path sent in headUrl, and
        // AppConfig.user must carry that same URL.
        assertTrue(account.photo.startsWith(server.url() + "/files/"))
        assertEquals(account.photo, AppConfig.user!!.photo)
        assertTrue(server.files.values.any { it.contentEquals(byteArrayOf(1, 2, 3)) })
        // A birthday the server refuses answers an error and toasts.
        val refused = call(USER, "setUserInfo", mapOf("name" to "Tom", "headUrl" to "", "birthday" to "June"))
        StandIn.waitFor("refusal") { refused.answered }
        assertTrue(refused.error != null)
        // The toast uses a custom view whose tv_content holds the text, so the check reads that
        // view and not the toast's plain text.
        assertEquals("修改失败", ShadowToast.getLatestToast().view!!.findViewById<android.widget.TextView>(R.id.tv_content).text.toString())
    }

    @Test
    fun getChangeUserNameAnswersThePickedName() {
        signIn("13900000004")
        val answer = call(USER, "getChangeUserName")
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(NameActivity::class.java.name, started.intent.component!!.className)
        // The profile from signIn has gender "1", so NameActivity must receive isBoy false; the
        // default of true makes a missing extra fail this check.
        assertEquals(false, started.intent.getBooleanExtra("isBoy", true))
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("name", "Bella"))
        // The result's name extra becomes the value the call is answered with.
        assertEquals("Bella", answer.value)
    }

    @Test
    fun getParamAnswersTheSignedParams() {
        val params = call(PARAMS, "getParam").value as Map<*, *>
        assertEquals(32, (params["sign"] as String).length)
        assertTrue(params.containsKey("ts"))
    }

    @Test
    fun openMyWebViewOpensTheWebScreen() {
        // openMyWebView answers at once and starts X5WebActivity, passing the url through
        // unchanged.
        assertTrue(call(NATIVE, "openMyWebView", mapOf("url" to "http://127.0.0.1/page.html")).answered)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(X5WebActivity::class.java.name, started.component!!.className)
        assertEquals("http://127.0.0.1/page.html", started.getStringExtra("url"))
    }

    @Test
    fun openTeacherWeChatSaysWeChatIsMissing() {
        // Status 2 is the answer the test expects when WeChat is missing.
        assertEquals(mapOf("status" to 2), call(NATIVE, "openTeacherWeChat").value)
    }

    @Test
    fun trackingReachesMtaAndExceptionsReachBugly() {
        // Called while logged out, this starts a login and stays pending; the MTA calls made in
        // between must not answer it.
        val before = call(USER, "getUserInfo")
        val tracked = listOf(call(MTA, "trackCustomKeyValueEvent", mapOf("event_id" to "tap", "page" to "home")),
            call(MTA, "trackPageViewBegin", mapOf("page" to "home")), call(MTA, "trackPageViewEnd", mapOf("page" to "home")))
        assertTrue(tracked.all { it.answered && it.error == null })
        val logs = ShadowLog.getLogsForTag("MTA").map { it.msg }
        // Event lines in the MTA log start with event and the event id and list the other
        // arguments as key=value.
        assertTrue(logs.any { it.startsWith("event tap") && it.contains("page=home") })
        assertTrue(logs.contains("beginPage home") && logs.contains("endPage home"))
        // Tracking calls don't take the pending answer of the login started before them.
        val login = shadowOf(main).nextStartedActivityForResult
        signIn("13900000005")
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        assertTrue(before.answered)
        // The test checks only that the Bugly call is answered without an error.
        val crash = call(BUGLY, "postCatchedException", mapOf("crash_message" to "boom", "crash_detail" to "at x"))
        assertTrue(crash.answered && crash.error == null)
    }

    @Test
    fun restartWhileLoggedOutTellsFlutter() {
        // Pausing, stopping and restarting the activity drives onRestart; with no token,
        // MainActivity must then invoke notLoggedIn on the user channel.
        controller.pause().stop().restart()
        // The recorded entry is the channel, then the method, then a trailing space with nothing
        // after it.
        assertTrue(main.flutterView.invokedCalls.contains("$USER notLoggedIn "))
    }

    /**
     * These names must match the channels MainActivity handles, since call fails its assertTrue
     * when send returns false.
     */
    companion object {
        const val NATIVE = "com.taotao.GotoNativePageChannel"
        const val USER = "com.taotao.UserInfoChannel"
        const val PARAMS = "com.taotao.NetworkRequestParamChannel"
        const val BUGLY = "com.taotao.flutter_bugly"
        const val MTA = "com.taotao.MtaReportChannel"
    }
}
