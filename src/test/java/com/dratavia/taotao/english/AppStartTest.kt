/*
 * Checks App.onCreate as Robolectric runs it when it builds the application from the manifest
 * before each test: the App singleton, the WeChat API kept in AppConfig, the MTA channel log line,
 * Bugly's app id and the pad flag. A second test runs startup again under the sw600dp qualifier to
 * see the pad flag set. The third registers a local receiver for two actions, then starts two
 * EmptyActivity instances and stops them one at a time. It checks that only the first action has
 * arrived after the first stop, and the second action only after the last stop.
 */
package com.dratavia.taotao.english

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.wxapi.EmptyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** App.onCreate under Robolectric, created from the manifest as Android does. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun onCreateRunsEveryStartStep() {
        // RuntimeEnvironment.getApplication returns the application Robolectric created from the
        // manifest, so App.getInstance must be that same object.
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, App.getInstance())
        // WeChat registered, MTA told the channel, and the phone layout has no pad tag.
        assertNotNull(AppConfig.wxApi)
        assertSame(AppConfig.wxApi, App.getInstance().wxApi)
        // ShadowLog captures android.util.Log output, so this passes only if a message under tag
        // MTA starts with installChannel.
        assertTrue(ShadowLog.getLogsForTag("MTA").any { it.msg.startsWith("installChannel") })
        assertFalse(AppConfig.isPad)
        // Bugly started with the manifest's app id.
        assertEquals("YOUR_BUGLY_APP_ID", com.tencent.bugly.crashreport.CrashReport.getAppID())
        // The Rx error handler swallows errors nobody could receive.
        io.reactivex.plugins.RxJavaPlugins.onError(IllegalStateException("undeliverable"))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletLayoutMarksThePad() {
        // The qualifier sets a smallest width of 600dp, so App.onCreate runs with the resources
        // for that width and must set isPad.
        assertTrue(AppConfig.isPad)
    }

    @Test
    fun foregroundAndBackgroundAreBroadcast() {
        val actions = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                actions.add(intent.action!!)
            }
        }
        // The filter takes both actions, so the list records the order in which the two broadcasts
        // arrive.
        val filter = IntentFilter("com.dratavia.taotao.english.eye").apply { addAction("com.dratavia.taotao.english.eye.cancle") }
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(receiver, filter)
        ShadowChoreographer.setPaused(true)
        val first = Robolectric.buildActivity(EmptyActivity::class.java).create().start()
        val second = Robolectric.buildActivity(EmptyActivity::class.java).create().start()
        first.stop()
        // LocalBroadcastManager delivers broadcasts through a handler on the main looper, so the
        // looper is idled before the list is read.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("com.dratavia.taotao.english.eye"), actions)
        second.stop()
        ShadowLooper.idleMainLooper()
        // The cancel action follows only once the second activity, the last one still started, has
        // stopped.
        assertEquals(listOf("com.dratavia.taotao.english.eye", "com.dratavia.taotao.english.eye.cancle"), actions)
    }
}
