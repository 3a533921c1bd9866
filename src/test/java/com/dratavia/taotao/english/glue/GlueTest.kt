package com.dratavia.taotao.english.glue

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.extensions.handleApiError
import com.dratavia.taotao.english.extensions.launchActivityForResult
import com.dratavia.taotao.english.extensions.showLoadingDialog
import com.dratavia.taotao.english.extensions.subscribeWithErrorHandling
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.notch.NotchScreen
import com.dratavia.taotao.english.singleactivity.WelcomeActivity
import com.dratavia.taotao.english.utils.CatonMonitor
import com.dratavia.taotao.english.utils.CosUploader
import com.dratavia.taotao.english.utils.NetworkUtils
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ConnectException
import java.time.Duration
import java.util.concurrent.TimeUnit

/** system broadcasts, stall report, notch, extensions, uploads and the request glue. */
@RunWith(RobolectricTestRunner::class)
class GlueTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn.server

    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Gives null when no toast was shown or its view has no tv_content.
     */
    private fun toastText() = ShadowToast.getLatestToast()?.view?.findViewById<android.widget.TextView>(R.id.tv_content)?.text?.toString()

    @Test
    fun systemBroadcastsReachGlobalBroadcast() {
        // A state of 1 and then 0 turns headsetConnected on and off; the receiver runs only once
        // the looper is idled after each send.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        ShadowLooper.idleMainLooper()
        assertTrue(AppConfig.headsetConnected)
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        ShadowLooper.idleMainLooper()
        assertFalse(AppConfig.headsetConnected)

        val local = mutableListOf<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { local.add(intent) }
        }
        // One local receiver takes both passed-on actions; the test tells them apart by action.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(AppConfig.actionNetChanged).apply { addAction("com.dratavia.taotao.english.cocos.duration") })
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        app.sendBroadcast(Intent("com.dratavia.taotao.english.cocos.duration").putExtra("duration", 42L))
        ShadowLooper.idleMainLooper()
        assertEquals(NetworkUtils.getNetworkType(app), AppConfig.networkType)
        assertTrue(local.first { it.action == AppConfig.actionNetChanged }.hasExtra("isConnect"))
        // The duration goes out as the Long 42 and must come back on the local broadcast as the
        // String "42".
        assertEquals("42", local.first { it.action != AppConfig.actionNetChanged }.getStringExtra("duration"))
    }

    @Test
    fun aStalledMainThreadIsReported() {
        // The stall event must carry this name in its MTA log line.
        CatonMonitor.activityName = "StalledActivity"
        // The clock moves on while the main thread is stuck in one place: no frame pushes the
        // sampler back, and every sample of the main thread's stack is the same.
        val clock = Thread {
            // Seven steps of 3000 ms move the clock 21 s in about 2.1 s of real time.
            repeat(7) {
                org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(3000))
                Thread.sleep(300)
            }
        }
        clock.start()
        // The test thread stays still in this one sleep while the clock moves, so each stack
        // sample sees the same place.
        Thread.sleep(3000)
        clock.join()
        StandIn.waitFor("stall report", 5) { ShadowLog.getLogsForTag("MTA").any { it.msg.startsWith("event app_caton") && it.msg.contains("StalledActivity") } }
    }

    @Test
    fun notchModeFollowsTheSwitch() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        NotchScreen.setNotchEnabled(activity, true)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.window.attributes.layoutInDisplayCutoutMode)
        NotchScreen.setNotchEnabled(activity, false)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, activity.window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun resultsComeBackThroughTheHeadlessFragment() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val screen = Fragment()
        // launchActivityForResult must leave this fragment added.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        val got = mutableListOf<Intent>()
        activity.launchActivityForResult(Intent(activity, LoginActivity::class.java), null, null) { got.add(it) }
        assertTrue(screen.isAdded)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The OK result and its extras go to the callback before receiveResult returns.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("name", "Amy"))
        assertEquals("Amy", got.single().getStringExtra("name"))
        // Any result but OK and cancel reaches the same callback.
        activity.launchActivityForResult(Intent(activity, LoginActivity::class.java), null, null) { got.add(it) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_FIRST_USER, null)
        assertEquals(2, got.size)
    }

    @Test
    fun expiredSessionAsksToLogInAgain() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Code 450 returns false and shows the network toast checked below.
        assertFalse(activity.handleApiError(450, null, "x"))
        assertEquals("网络开小差啦~请稍后再试。", toastText())
        AppConfig.token = "t"
        // Code 499 also returns false, clears the token to an empty string, and shows a confirm
        // dialog once the looper runs.
        assertFalse(activity.handleApiError(499, null, null))
        assertEquals("", AppConfig.token)
        ShadowLooper.idleMainLooper()
        // The dialog is a fragment, found by the dialog_normal_confirm view it holds; confirming
        // opens LoginActivity.
        val dialog = activity.supportFragmentManager.fragments.first { it.view?.findViewById<android.view.View>(R.id.dialog_normal_confirm) != null }
        dialog.requireView().findViewById<android.view.View>(R.id.dialog_normal_confirm).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun requestErrorsToastAndCallBackOnce() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var errors = 0
        // A ConnectException reaches the error callback exactly once and shows the
        // connection-failure toast.
        Observable.error<String>(ConnectException()).subscribeWithErrorHandling(activity, CompositeDisposable(), {}, { errors++ })
        assertEquals(1, errors)
        assertEquals("网络连接失败，请稍后重试", toastText())
        // One loading dialog at a time.
        assertNotNull(activity.showLoadingDialog(observable = Observable.never<Any>()))
        ShadowLooper.idleMainLooper()
        assertNull(activity.showLoadingDialog())
    }

    @Test
    fun uploadsReachStorageWithTheirMetadata() {
        // A 64-byte file holding bytes 0 to 63, compared byte for byte after upload.
        val src = File(app.cacheDir, "rec.wav").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        CosUploader.uploadFile("book/1.wav", app, src.path)
        // A recording upload stores two objects under the course-wavs prefix, the recording and a
        // .txt of its details, which is why the wait expects 2.
        CosUploader.uploadRecording(src.path, 87.5f, "apple||1", "an apple", "s1", app, "", false, false, 0L)
        StandIn.waitFor("uploads") { server.files.keys.count { it.startsWith("/cos/course-wavs-") } == 2 }
        assertTrue(server.files["/cos/course-picbook-wavs-YOUR_COS_APP_ID/book/1.wav"]!!.contentEquals(src.readBytes()))
        val txt = server.files.entries.first { it.key.startsWith("/cos/course-wavs-") && it.key.endsWith(".txt") }
        assertTrue(txt.key.startsWith("/cos/course-wavs-YOUR_COS_APP_ID/0_0_0/"))
        // Built from "apple||1", "an apple" and 87.5: the text before ||, the second text, the
        // score, then the part after ||, all joined by $$$.
        assertEquals("apple\$\$\$an apple\$\$\$87.5\$\$\$1", String(txt.value))
        // Every backend request carries the signed common parameters.
        assertTrue(server.requests.filter { it.contains("course/live/get_secret") }.all { it.contains("sign=") && it.contains("from=taotao_android") })
    }

    @Test
    fun aPhoneModelInChineseStillReachesTheServer() {
        // The model name has non-ASCII characters and a space, and checkTokenLive must still get
        // through to token/live.
        org.robolectric.shadows.ShadowBuild.setModel("红米 Note 8")
        AppConfig.api.checkTokenLive().blockingFirst()
        assertTrue(StandIn.requested("token/live"))
    }

    @Test
    fun launchScreenGoesFullScreen() {
        // Only create() runs, so these flags must already be set in onCreate.
        val flags = Robolectric.buildActivity(WelcomeActivity::class.java).create().get().window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0)
    }
}
