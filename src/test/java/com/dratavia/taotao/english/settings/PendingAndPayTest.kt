/*
 * Checks how a BaseActivity screen handles AppConfig.splashLinkMessage and welcomeLinkMessage on
 * resume. These are two JSON messages that the screen acts on and then sets to null. A show_order
 * message opens a PayDialog, and the remaining tests exercise it. SetConversionActivity serves as
 * the screen. payDialog stores a message, starts the screen, waits for the PayDialog and keeps the
 * screen in the screen field. A test can then read which activity the dialog's pay button started.
 * Assertions read dialog texts, started intents, toasts and StandIn's request log.
 */
package com.dratavia.taotao.english.settings

import android.view.View
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.main.PayDialog
import com.dratavia.taotao.english.set.SetConversionActivity
import com.dratavia.taotao.english.set.SettingActivity
import com.dratavia.taotao.english.web.X5WebActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** BaseActivity's pending messages on resume, and the PayDialog a "show_order" message opens. */
@RunWith(RobolectricTestRunner::class)
class PendingAndPayTest {
    /**
     * Set only by payDialog. Reading it in a test that never called payDialog throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var screen: SetConversionActivity
    @After fun tearDown() = closeScreens()

    @Before
    fun setUp() {
        setUpScreens()
        // Both messages are static state on AppConfig. Clearing them keeps a pending message from
        // one test from being handled by the next test's screen.
        AppConfig.splashLinkMessage = null
        AppConfig.welcomeLinkMessage = null
    }

    /** Any BaseActivity screen: it handles the pending messages when it resumes. */
    private fun resumeAScreen() = start(SetConversionActivity::class.java)

    private fun payDialog(offer: Int = 1): PayDialog {
        // offer goes into businessId unquoted, so the message carries a JSON number. Offers 1 and
        // 2 open a dialog in the tests below.
        AppConfig.splashLinkMessage = """{"type":"show_order","businessId":$offer}"""
        screen = resumeAScreen()
        StandIn.waitFor("pay dialog") { ShadowDialog.getLatestDialog() is PayDialog }
        return ShadowDialog.getLatestDialog() as PayDialog
    }

    private fun PayDialog.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    @Test
    fun pendingMessagesOpenTheirScreensOnceSignedIn() {
        // With an empty drataviaId the screen starts nothing and leaves the welcome message in
        // place. A second screen, opened after signIn, handles both messages.
        AppConfig.drataviaId = ""
        AppConfig.welcomeLinkMessage = """{"type":"url","url":"http://example.invalid/page","horOrVer":2}"""
        AppConfig.splashLinkMessage = """{"type":"setting_lessons"}"""
        assertNull(shadowOf(resumeAScreen()).nextStartedActivity)
        assertNotNull(AppConfig.welcomeLinkMessage)
        signIn("13500000001")
        val a = resumeAScreen()
        StandIn.waitFor("both handled") { AppConfig.welcomeLinkMessage == null && AppConfig.splashLinkMessage == null }
        // The two answers may come in either order.
        val started = generateSequence { shadowOf(a).nextStartedActivity }.toList()
        val web = started.single { it.component!!.className == X5WebActivity::class.java.name }
        assertEquals("http://example.invalid/page", web.getStringExtra("url"))
        // horOrVer 2 arrives as isPortrait false. The default of true means a missing extra would
        // fail this check.
        assertFalse(web.getBooleanExtra("isPortrait", true))
        val settings = started.single { it.component!!.className == SettingActivity::class.java.name }
        assertTrue(settings.getBooleanExtra("setting_lessons", false))
    }

    @Test
    fun noOrderOrAnOfferThatHasEndedShowsNoPayDialog() {
        signIn("13500000005")
        // businessId 0 and 3 are both handled and cleared. The test waits only for goodsId=3 to be
        // requested, then settle gives the other answers time before the toast and the absence of
        // a PayDialog are checked.
        AppConfig.splashLinkMessage = """{"type":"show_order","businessId":0}"""
        AppConfig.welcomeLinkMessage = """{"type":"show_order","businessId":3}"""
        resumeAScreen()
        StandIn.waitFor("both handled") { AppConfig.splashLinkMessage == null && AppConfig.welcomeLinkMessage == null }
        StandIn.waitFor("offer asked for") { StandIn.requested("discountGood?goodsId=3") }
        settle()
        assertEquals("无效的订单", toast())
        assertFalse(ShadowDialog.getLatestDialog() is PayDialog)
    }

    @Test
    fun showOrderOpensThePayDialogWhosePayStopsAtTheWebPayPage() {
        signIn("13500000003")
        val dialog = payDialog()
        assertTrue(dialog.isShowing)
        // Offer 1's goods detail, original price and selling price come from the StandIn server.
        assertEquals("12节课", dialog.text(R.id.dialog_topay_goodsdetail))
        assertEquals("999元", dialog.text(R.id.dialog_topay_originalprice))
        assertEquals("199.9元", dialog.text(R.id.dialog_topay_sellprice))
        assertTrue(dialog.findViewById<View>(R.id.dialog_topay_btn).isEnabled)
        // The click starts X5WebActivity on /files/pay.html from the screen that showed the
        // dialog, and then dismisses the dialog.
        dialog.findViewById<View>(R.id.dialog_topay_btn).performClick()
        val pay = shadowOf(screen).nextStartedActivity
        assertEquals(X5WebActivity::class.java.name, pay.component!!.className)
        assertEquals(url("/files/pay.html"), pay.getStringExtra("url"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun payCountdownShowsTheTimeLeftAndClosesWhenItRunsOut() {
        signIn("13500000004")
        val dialog = payDialog(2)
        assertEquals("9.9元", dialog.text(R.id.dialog_topay_sellprice))
        // Offer 2's remaining time is short: within the wait the minutes field reads 0 minutes,
        // and the dialog then dismisses itself when the time runs out.
        StandIn.waitFor("a second passed") { dialog.text(R.id.dialog_topay_min) == "2秒后失效" }
        assertEquals("0分钟", dialog.text(R.id.dialog_topay_hour))
        assertTrue(dialog.isShowing)
        StandIn.waitFor("offer ended") { !dialog.isShowing }
    }
}
