/*
 * Drives SetConversionActivity through Robolectric against StandIn's server. Each test signs in
 * its own phone number, opens the screen with open, then types and clicks through redeem. It
 * checks the screen, the ConversionDialog, the server's account record and the local broadcasts.
 * open registers a receiver that appends every actionChangeUser and actionSetClose action to the
 * broadcasts list, so the first test can assert their order. Kit's tearDown destroys every started
 * screen, so a receiver from one test never hears the next test's broadcasts.
 */
package com.dratavia.taotao.english.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.set.ConversionDialog
import com.dratavia.taotao.english.set.SetConversionActivity
import com.dratavia.taotao.english.set.SettingActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** SetConversionActivity and ConversionDialog: a six-character redeem code. */
@RunWith(RobolectricTestRunner::class)
class ConversionTest {
    /**
     * Filled in arrival order by the receiver that open registers. JUnit builds a new instance for
     * each test method, so every test starts with this list empty.
     */
    private val broadcasts = mutableListOf<String>()
    @Before fun setUp() = setUpScreens()
    @After fun tearDown() = closeScreens()

    /**
     * Waits until set_exchange_how has text, which means the screen has drawn, before registering
     * the receiver. LocalBroadcastManager.getInstance works through the application context, so
     * the receiver also hears broadcasts sent from SettingActivity.
     */
    private fun open(): SetConversionActivity {
        val a = start(SetConversionActivity::class.java)
        StandIn.waitFor("screen drawn") { text(a, R.id.set_exchange_how).isNotEmpty() }
        LocalBroadcastManager.getInstance(a).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!! }
        }, IntentFilter(AppConfig.actionChangeUser).apply { addAction(AppConfig.actionSetClose) })
        return a
    }

    /**
     * setText runs before the click, so the button's enabled state already reflects the new code.
     * performClick calls the click listener even on a disabled view, which is how an empty code
     * still reaches the screen's own check.
     */
    private fun redeem(a: SetConversionActivity, code: String) {
        a.findViewById<EditText>(R.id.set_conversion_edit).setText(code)
        a.findViewById<View>(R.id.set_conversion_btn).performClick()
    }

    private fun answer(a: SetConversionActivity) = a.findViewById<View>(R.id.set_conversion_answer)
    /**
     * Counts requests to activity/useCode. Comparing the count before and after a click shows
     * whether that click reached the server.
     */
    private fun sentCodes() = server.requests.count { it.contains("activity/useCode") }
    /**
     * The appearance of a ConversionDialog is this file's sign that the server accepted a code.
     */
    private fun redeemed() = StandIn.waitFor("redeemed") { ShadowDialog.getLatestDialog() is ConversionDialog }

    @Test
    fun aRedeemCodeAddsLessonsAndGoingToListenClosesSettings() {
        signIn("13600000001")
        val settings = start(SettingActivity::class.java)
        // SettingActivity is started first and shown with zero lessons, so it is alive underneath
        // when the redemption's broadcasts arrive.
        StandIn.waitFor("settings drawn") { text(settings, R.id.set_remaining) == " 0 " }
        val a = open()
        // The lower-case code abc123 is expected to be accepted and to be worth 10 lessons.
        redeem(a, "abc123")
        redeemed()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog shows the added count followed by a trailing space, and the server account
        // holds the same 10.
        assertEquals("10 课时 ", dialog.findViewById<android.widget.TextView>(R.id.dialog_conversion_tv03).text.toString())
        assertEquals(10, server.account("13600000001").lessons)
        // Exactly one broadcast, the user change, arrives before the dialog's button is clicked.
        StandIn.waitFor("user change told") { broadcasts == listOf(AppConfig.actionChangeUser) }
        // Settings, open beneath, refreshes its lessons on the change.
        StandIn.waitFor("settings refreshed") { text(settings, R.id.set_remaining) == " 10 " }
        // golistening sends actionSetClose, which makes the list two entries long, and both this
        // screen and SettingActivity finish.
        dialog.findViewById<View>(R.id.dialog_conversion_golistening).performClick()
        StandIn.waitFor("settings told to close") { broadcasts.size == 2 }
        assertEquals(AppConfig.actionSetClose, broadcasts[1])
        assertTrue(a.isFinishing)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun refusedCodesShowTheServersAnswerInline() {
        signIn("13600000002")
        val a = open()
        // The server refuses ZZZ999. Its answer text goes into set_conversion_answer, and that
        // view becomes visible.
        redeem(a, "ZZZ999")
        StandIn.waitFor("refusal") { text(a, R.id.set_conversion_answer) == "兑换码无效" }
        assertEquals(View.VISIBLE, answer(a).visibility)
        // A later accepted code hides the answer view again.
        redeem(a, "XYZ789")
        redeemed()
        assertEquals(View.GONE, answer(a).visibility)
        // Closing the dialog keeps the screen; the same code again is refused.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_conversion_close).performClick()
        assertFalse(a.isFinishing)
        // The second try with XYZ789 is refused with a different text. The account stays at 20, so
        // the single accepted redemption gave 20 lessons.
        redeem(a, "XYZ789")
        StandIn.waitFor("used") { text(a, R.id.set_conversion_answer) == "兑换码已使用" }
        assertEquals(20, server.account("13600000002").lessons)
    }

    @Test
    fun onlySixCharactersAreSentAndAnEmptyCodeIsAskedFor() {
        signIn("13600000003")
        val a = open()
        val button = a.findViewById<View>(R.id.set_conversion_btn)
        // The enabled state depends on length: the five characters of ABC12 keep the button off,
        // and the six of ABC123 turn it on.
        a.findViewById<EditText>(R.id.set_conversion_edit).setText("ABC12")
        assertFalse(button.isEnabled)
        a.findViewById<EditText>(R.id.set_conversion_edit).setText("ABC123")
        assertTrue(button.isEnabled)
        val before = sentCodes()
        // The empty code is clicked while the button is disabled. The listener still runs, shows a
        // toast and sends nothing.
        redeem(a, "")
        assertFalse(button.isEnabled)
        assertEquals("请输入兑换码", toast())
        // settle gives any stray request half a second to reach the server before the counts are
        // compared.
        settle()
        assertEquals(before, sentCodes())
    }

    @Test
    fun withoutNetworkNothingIsSent() {
        signIn("13600000004")
        val a = open()
        // Setting the shadow ConnectivityManager's active network to null makes the screen see no
        // connection. The message is set during the click, so it is read with no wait.
        shadowOf(a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val before = sentCodes()
        redeem(a, "ABC123")
        assertEquals("网络连接失败，请检查网络后重试~", text(a, R.id.set_conversion_answer))
        assertEquals(View.VISIBLE, answer(a).visibility)
        settle()
        assertEquals(before, sentCodes())
    }
}
