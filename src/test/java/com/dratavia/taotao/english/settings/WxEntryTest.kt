/*
 * Checks the three activities that the WeChat SDK's callbacks land on, calling each directly
 * through onResp. A receiver on the application's LocalBroadcastManager collects every
 * actionWechatReturn and actionWechatPayReturn intent into received. It is registered in setUp and
 * removed in tearDown, so one test's broadcasts cannot reach another test's list. StandIn.waitFor
 * waits for a broadcast, and settle gives time to show that a cancelled sign-in sends none.
 */
package com.dratavia.taotao.english.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.wxapi.EmptyActivity
import com.dratavia.taotao.english.wxapi.WXEntryActivity
import com.dratavia.taotao.english.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** the screens WeChat returns to (the WeChat SDK hands them its answer through onResp). */
@RunWith(RobolectricTestRunner::class)
class WxEntryTest {
    private val received = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { received += intent }
    }
    /**
     * getInstance on the application returns the same manager that the activities post to.
     */
    private val broadcasts get() = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        setUpScreens()
        broadcasts.registerReceiver(receiver, IntentFilter(AppConfig.actionWechatReturn).apply { addAction(AppConfig.actionWechatPayReturn) })
    }

    @After
    fun tearDown() {
        broadcasts.unregisterReceiver(receiver)
        closeScreens()
    }

    @Test
    fun authReturnBroadcastsTheCodeAndCancelOnlyToasts() {
        val ok = start(WXEntryActivity::class.java)
        // errCode 0 is success. The code and state go out as wx_code and type, and the screen
        // finishes with RESULT_OK.
        ok.onResp(SendAuth.Resp().apply { errCode = 0; code = "c-1"; state = "dratavia_set" })
        StandIn.waitFor("code broadcast") { received.size == 1 }
        assertEquals("c-1", received[0].getStringExtra("wx_code"))
        assertEquals("dratavia_set", received[0].getStringExtra("type"))
        assertEquals(Activity.RESULT_OK, shadowOf(ok).resultCode)
        assertTrue(ok.isFinishing)
        val cancel = start(WXEntryActivity::class.java)
        // -2 is the SDK's user-cancel code. It produces a toast and no broadcast, and the screen
        // still finishes.
        cancel.onResp(SendAuth.Resp().apply { errCode = -2 })
        assertEquals("取消微信授权", toast())
        settle()
        assertEquals(1, received.size)
        assertTrue(cancel.isFinishing)
    }

    @Test
    fun payReturnBroadcastsTheWeChatCode() {
        val pay = start(WXPayEntryActivity::class.java)
        // Even a cancelled payment is broadcast, with its errCode in the code extra.
        pay.onResp(PayResp().apply { errCode = -2 })
        StandIn.waitFor("pay broadcast") { received.isNotEmpty() }
        assertEquals(AppConfig.actionWechatPayReturn, received.single().action)
        assertEquals(-2, received.single().getIntExtra("code", 0))
        assertTrue(pay.isFinishing)
    }

    @Test
    fun emptyActivityClosesAtOnce() {
        // EmptyActivity is already finishing when start returns from setup.
        assertTrue(start(EmptyActivity::class.java).isFinishing)
    }
}
