/*
 * Robolectric tests that drive the in-app web screen through X5Page, which opens it for a URL and
 * exposes its activity, lifecycle controller, web view and the list of scripts run in the page
 * (strings such as "appUserClickHome()"). Each test calls the web view's client callbacks
 * directly, or sends key events, clicks, payment results or local broadcasts. It then checks which
 * views are visible, which URL was loaded last and which scripts ran. The X5Scripts shadow is
 * installed for every test, and the page helper is set up again before each one.
 */
package com.dratavia.taotao.english.web

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.removeVoiceTip
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.web.X5Page.Companion.app
import com.dratavia.taotao.english.web.X5Page.Companion.idle
import com.dratavia.taotao.english.web.X5Page.Companion.toast
import com.dratavia.taotao.english.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** X5WebActivity with X5WebViewFragment, and the WebLoadingView it gives the fragment. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [X5Scripts::class])
class X5WebTest {
    @Before
    fun setUp() = X5Page.setUp()

    /**
     * Without this reset, the TestScheduler and error handler installed by the timeout test would
     * stay in place for the tests that run after it in the same JVM.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both give false, and an id absent from the layout
     * throws instead of giving false.
     */
    private fun X5Page.visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Both halves of the key press are sent, since the framework's Activity acts on back at the
     * key up, and only after it has tracked the matching down.
     */
    private fun pressBack(page: X5Page) {
        page.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        page.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun openWebShowsThePageUnderItsTitleAndLoading() {
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        caller.openWeb("http://page.test/lesson?a=1", cid = "3_4_5", isFullScreen = false)
        val page = X5Page(shadowOf(caller).nextStartedActivity)
        // The opened URL keeps its query and gets the timestamp appended with "&". A URL without a
        // query gets "?time=" instead, as the timeout test checks.
        assertTrue(page.web.lastLoadedUrl.matches(Regex("http://page\\.test/lesson\\?a=1&time=\\d+")))
        assertTrue(page.sys.settings.userAgentString.endsWith(" AndroidBrowser/11.6.4.950 KidLearning_InApp_Android Aphone"))
        // Before the page finishes, the title bar and loading view show, and the back view, which
        // comes with the error page, is hidden.
        assertTrue(page.visible(R.id.x5_title_group) && page.visible(R.id.x5_loading) && !page.visible(R.id.x5_back))
        page.web.webChromeClient.onReceivedTitle(page.sys, "Lesson 1")
        assertEquals("Lesson 1", page.activity.findViewById<TextView>(R.id.x5_title_name).text.toString())
        // Finishing the page hides the loading view and runs weChatWhetherInstalled, with 0 in
        // this environment.
        page.web.webViewClient.onPageFinished(page.sys, page.web.lastLoadedUrl)
        assertFalse(page.visible(R.id.x5_loading))
        assertEquals("weChatWhetherInstalled(0)", page.script("weChatWhetherInstalled"))
        // The cid given to openWeb comes back to the page as a quoted string argument.
        page.js { getCidFromApp() }
        assertEquals("getCidResult(\"3_4_5\")", page.script("getCidResult"))
        // Leaving and coming back is told to the page.
        page.controller.pause()
        page.controller.resume()
        assertEquals(listOf("appUserClickHome()", "appUserClickHomeBack()"), page.scripts.takeLast(2))
    }

    @Test
    fun aPageNotLoadedIn15sOrFailingGetsTheErrorPageAndReloadRetries() {
        val clock = TestScheduler()
        // Timers created on the computation scheduler now fire only when the test advances this
        // clock, so the 15 s timeout is reached without waiting.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // Three pages: a finishes in time, b never finishes, and c reports an error at once.
        val (finished, slow, failed) = listOf("a", "b", "c").map { X5Page("http://page.test/$it") }
        finished.web.webViewClient.onPageFinished(finished.sys, "http://page.test/a")
        // An error swaps the page for the local error page and shows the back view without waiting
        // for the timeout.
        failed.web.webViewClient.onReceivedError(failed.sys, -2, "no network", "http://page.test/c")
        assertEquals("file:///android_asset/web/phone.html", failed.web.lastLoadedUrl)
        assertTrue(failed.visible(R.id.x5_back))
        // A screen closed before the 15 s is past is left alone (on a phone, an error here ends the app).
        val crashes = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { crashes += it }
        // Closed through pause, stop and destroy before the timeout; any error its timer raised
        // afterwards would land in crashes.
        X5Page("http://page.test/d").controller.pause().stop().destroy()
        clock.advanceTimeBy(15, TimeUnit.SECONDS)
        idle()
        assertEquals(emptyList<Throwable>(), crashes)
        // The page that finished in time still holds its first URL, so its timer did not replace
        // it.
        assertTrue(finished.web.lastLoadedUrl.startsWith("http://page.test/a?time="))
        // The page that never finished is swapped for the error page once 15 s have passed.
        assertEquals("file:///android_asset/web/phone.html", slow.web.lastLoadedUrl)
        // The error page's retry button.
        failed.js { reload("") }
        // Retry loads the failed URL exactly as onReceivedError reported it, with no time
        // parameter added, and shows the loading view again.
        assertEquals("http://page.test/c", failed.web.lastLoadedUrl)
        assertTrue(failed.visible(R.id.x5_loading))
    }

    @Test
    fun linksToAnotherSiteOpenInTheBrowser() {
        val page = X5Page("http://page.test/a")
        // A link on the same host returns false, so the web view loads it. Another host returns
        // true and is handed to a new activity with that URL as its data.
        assertFalse(page.web.webViewClient.shouldOverrideUrlLoading(page.sys, "http://page.test/b"))
        assertTrue(page.web.webViewClient.shouldOverrideUrlLoading(page.sys, "https://other.test/x"))
        assertEquals("https://other.test/x", shadowOf(page.activity).nextStartedActivity.dataString)
    }

    @Test
    fun projectWebViewShowsItsErrorPageOnlyWhenThePageItselfFails() {
        val view = com.dratavia.taotao.english.view.ProjectWebView(app)
        // ProjectWebView is checked on its own: a failed image request (not the main frame) must
        // not load the error HTML, while a failed main frame must.
        val client = shadowOf(view).webViewClient
        fun fails(mainFrame: Boolean) = client.onReceivedError(view, object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("http://page.test/a.png")
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : android.webkit.WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no network"
        })
        fails(mainFrame = false)
        assertEquals(null, shadowOf(view).lastLoadDataWithBaseURL)
        fails(mainFrame = true)
        assertTrue(shadowOf(view).lastLoadDataWithBaseURL.data.isNotEmpty())
    }

    @Test
    fun backStepsThroughHistoryThenAsksThePageWhichMayClose() {
        val page = X5Page("http://page.test/a")
        // While the web view can go back, back steps through history. Once it can't, the page is
        // told through appAndroidBackButton, and the screen stays open until the page calls
        // closeH5FromApp.
        page.web.setCanGoBack(true)
        pressBack(page)
        assertEquals(1, page.web.goBackInvocations)
        page.web.setCanGoBack(false)
        pressBack(page)
        assertEquals("appAndroidBackButton()", page.scripts.last())
        assertFalse(page.activity.isFinishing)
        page.js { closeH5FromApp() }
        assertTrue(page.activity.isFinishing)
        // A local page (the error page) closes at once; so does the title bar's close.
        val local = X5Page("file:///android_asset/web/phone.html")
        pressBack(local)
        assertTrue(local.activity.isFinishing)
        val closed = X5Page("http://page.test/a")
        closed.activity.findViewById<View>(R.id.x5_title_close).performClick()
        assertTrue(closed.activity.isFinishing)
    }

    @Test
    fun weChatPayAnswersAndVoiceTipsReachThePage() {
        val page = X5Page("http://page.test/pay")
        // For each errCode a new pay entry activity receives the result: -2 and -1 give only their
        // toast, while 0 (BaseResp.ErrCode.ERR_OK) also runs paySuccess() in the open page.
        for ((code, said) in listOf(-2 to "取消支付", -1 to "支付失败，请刷新重试", 0 to "支付成功")) {
            val wx = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            wx.onResp(PayResp().apply { errCode = code })
            idle()
            assertEquals(said, toast())
            assertEquals(code == BaseResp.ErrCode.ERR_OK, page.scripts.contains("paySuccess()"))
            idle(3000) // toasts queue: the next shows when this one is gone
        }
        // "We didn't hear you": told by the recorder, or by iFlytek's error 10118 (other errors show nothing).
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // The tip is found as a view tagged "tip" anywhere under the window's decor view.
        val tip = { p: X5Page -> p.activity.window.decorView.findViewWithTag<View>("tip") != null }
        // A recorder session of an earlier test in this JVM may have put a tip up: start without one.
        page.activity.removeVoiceTip()
        broadcasts.sendBroadcast(android.content.Intent(AppConfig.actionXunfeiError).putExtra("code", 10114))
        idle()
        assertFalse(tip(page))
        broadcasts.sendBroadcast(android.content.Intent(AppConfig.actionXunfeiError).putExtra("code", 10118))
        idle()
        assertTrue(tip(page))
        val next = X5Page("http://page.test/read")
        // A dialog that covered the screen a moment (a pause without a stop) doesn't keep the tip away.
        next.controller.pause().resume()
        // The broadcast reaches the newest page even though that page was paused and resumed
        // before it came.
        broadcasts.sendBroadcast(android.content.Intent(AppConfig.actionNotTell))
        idle()
        assertTrue(tip(next))
    }
}
