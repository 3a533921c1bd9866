/*
 * Exercises SettingActivity with its WeChat bind flow, WeixinBindDialog, SelectLevelDialog and the
 * profile dialog against StandIn's server, using a different phone number in each test. open
 * records the cached AppConfig.user before starting the screen. It then waits until that user is
 * replaced and set_lesson has a click listener, so every check runs after the screen's refresh on
 * resume. lessons signs in and redeems ABC123 through the API, so the account has lessons before
 * the screen opens. Results are read from view texts, started intents, toasts, the clipboard and
 * the server's account record. settle is used where the expected outcome is that nothing happens.
 */
package com.dratavia.taotao.english.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.dialog.SelectLevelDialog
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.main.WeixinBindDialog
import com.dratavia.taotao.english.set.SettingActivity
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** SettingActivity, WeixinBindDialog and SelectLevelDialog, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @Before fun setUp() = setUpScreens()
    @After fun tearDown() = closeScreens()

    /** Opens the screen and waits for it to draw and for its user refresh on resume. */
    private fun open(): SettingActivity {
        // The comparison is by identity. The wait below passes only once the resume refresh has
        // stored a different user object, even if its fields are equal.
        val cached = AppConfig.user
        val a = start(SettingActivity::class.java)
        StandIn.waitFor("user refreshed") { AppConfig.user !== cached && drawn(a) }
        return a
    }

    /**
     * set_lesson receives its click listener once the screen has drawn its account, so a listener
     * means the screen is ready.
     */
    private fun drawn(a: Activity) = a.findViewById<View>(R.id.set_lesson).hasOnClickListeners()
    private fun switch(a: Activity, id: Int) = a.findViewById<CompoundButton>(id)
    /**
     * Redeeming ABC123 gives the account the 10 lessons that the next test reads as " 10 ".
     */
    private fun lessons(phone: String) = signIn(phone).also { AppConfig.api.useConversionCode("ABC123").blockingFirst() }

    /**
     * old lets a second opening wait for a new fragment rather than return the one being removed.
     * The view check waits until the fragment has created its layout.
     */
    private fun levelDialog(a: SettingActivity, old: Any? = null): View {
        StandIn.waitFor("level dialog") { a.supportFragmentManager.findFragmentByTag("SelectLevelDialog")?.let { it !== old && it.view != null } == true }
        return a.supportFragmentManager.findFragmentByTag("SelectLevelDialog")!!.requireView()
    }

    @Test
    fun showsTheAccountAndOpensItsPages() {
        signIn("13700000001")
        val a = open()
        // A newly signed-in account shows zero lessons, padded with a space on each side.
        assertEquals(" 0 ", text(a, R.id.set_remaining))
        assertEquals("当前帐号： 13700000001", text(a, R.id.set_phone))
        assertEquals("Amy", text(a, R.id.set_name_tv))
        // The age is not fixed here; it is whatever the refreshed user holds.
        assertEquals("${AppConfig.user!!.age}岁", text(a, R.id.set_age_tv))
        assertEquals("版本号 1.0.0", text(a, R.id.set_vername))
        // openedUrl pops the next started intent, so each check reads only the page opened by the
        // click just made.
        click(a, R.id.set_history)
        assertEquals(url("/onlinepages/course_assist/evaluation/?page=list"), openedUrl(a))
        click(a, R.id.set_orders)
        assertEquals(url("/onlinepages/mph5/personal/order_index.html"), openedUrl(a))
        assertEquals("关于我们", (a.findViewById<ViewGroup>(R.id.set_about).getChildAt(0) as TextView).text.toString())
        click(a, R.id.set_about)
        assertEquals(url("/onlinepages/mycourse/about_us"), openedUrl(a))
        click(a, R.id.set_invitereward_rl)
        assertEquals(url("/files/rewards.html"), openedUrl(a))
        // No lessons left: the lessons row opens the schedule page.
        click(a, R.id.set_lesson)
        assertEquals(url("/files/schedule.html"), openedUrl(a))
    }

    @Test
    fun lessonsLeftOpenTheLevelDialogWhichOpensACourse() {
        lessons("13700000002")
        val a = open()
        assertEquals(" 10 ", text(a, R.id.set_remaining))
        click(a, R.id.set_lesson)
        val v = levelDialog(a)
        val dialog = a.supportFragmentManager.findFragmentByTag("SelectLevelDialog") as SelectLevelDialog
        // Not opened yet (-1): the first level is offered, with the lessons left in the message.
        assertEquals("Level 1,Unit 1", v.findViewById<TextView>(R.id.select_level).text.toString())
        assertTrue(v.findViewById<TextView>(R.id.select_level_content).text.contains("10课时"))
        val list = v.findViewById<LinearLayout>(R.id.select_level_sv_ll)
        // select_level_click opens the level list. Its second child is Level 2, and clicking it
        // changes the shown level.
        v.findViewById<View>(R.id.select_level_click).performClick()
        list.getChildAt(1).performClick()
        assertEquals("Level 2,Unit 1", v.findViewById<TextView>(R.id.select_level).text.toString())
        // Opening the course shows a toast, makes the server record level 13 and opens the
        // schedule page. The dialog then removes itself.
        v.findViewById<View>(R.id.select_level_open).performClick()
        StandIn.waitFor("course opened") { toast() == "开课成功" }
        assertEquals(13, server.account("13700000002").level)
        assertEquals(url("/files/schedule.html"), openedUrl(a))
        // Waiting for removal keeps the next levelDialog call from finding this same fragment.
        StandIn.waitFor("dialog closed") { !dialog.isAdded }
        // Opened again, the dialog offers and marks the level now open; its test link opens the test page.
        click(a, R.id.set_lesson)
        val again = levelDialog(a, dialog)
        assertEquals("Level 2,Unit 1", again.findViewById<TextView>(R.id.select_level).text.toString())
        val second = again.findViewById<LinearLayout>(R.id.select_level_sv_ll).getChildAt(1)
        // On a second opening the row of the level now open is marked with
        // select_level_item_suggest.
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.select_level_item_suggest).visibility)
        again.findViewById<View>(R.id.select_level_totest).performClick()
        assertEquals(url("/files/level.html"), openedUrl(a))
    }

    @Test
    fun levelDialogRefusedByTheServerOnlyToasts() {
        lessons("13700000003")
        val a = open()
        // The server does not accept this token, so the level request fails. The screen only shows
        // a toast and adds no SelectLevelDialog.
        AppConfig.token = "expired"
        click(a, R.id.set_lesson)
        StandIn.waitFor("refusal") { toast() == "网络请求失败，请稍后重试" }
        assertNull(a.supportFragmentManager.findFragmentByTag("SelectLevelDialog"))
    }

    @Test
    fun pauseSwitchIsStoredOnTheServer() {
        signIn("13700000004")
        // Each click is sent to the server, which then holds 1 for on and 0 for off. The value is
        // also copied into AppConfig.user.
        switch(open(), R.id.set_canstop_switch).performClick()
        StandIn.waitFor("pause on") { toast() == "已开启课中暂停功能～" }
        assertEquals(1, server.account("13700000004").pauseButton)
        assertEquals(1, AppConfig.user!!.pauseButton)
        // A new screen shows the stored value; turning it off is stored too.
        val b = open()
        assertTrue(switch(b, R.id.set_canstop_switch).isChecked)
        switch(b, R.id.set_canstop_switch).performClick()
        StandIn.waitFor("pause off") { toast() == "已关闭课中暂停功能～" }
        assertEquals(0, server.account("13700000004").pauseButton)
    }

    @Test
    fun bindingWithoutWeChatGoesThroughLoginThenShowsTheBindDialog() {
        signIn("13700000005")
        val a = open()
        // With no WeChat bound, the click turns the switch back off and starts LoginActivity for a
        // result, with action 1.
        switch(a, R.id.set_wechat_switch).performClick()
        assertFalse(switch(a, R.id.set_wechat_switch).isChecked)
        val login = shadowOf(a).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(1, login.intent.getIntExtra("action", 0))
        // Returning RESULT_OK turns the switch on and shows WeixinBindDialog.
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        assertTrue(switch(a, R.id.set_wechat_switch).isChecked)
        // The bind dialog offers the template's lessons and copies the service account.
        val dialog = ShadowDialog.getLatestDialog() as WeixinBindDialog
        assertEquals("赠送1课时 ", dialog.findViewById<TextView>(R.id.wxbind_givelesson).text.toString())
        // copy puts the service account name on the clipboard, shows a toast and dismisses the
        // dialog.
        dialog.findViewById<View>(R.id.wxbind_copy).performClick()
        val clip = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("示例课堂服务号", clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("服务号已复制", toast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun weChatReturnBindsTheAccountOnlyForThisScreensRequest() {
        signIn("13700000006")
        val a = open()
        // WeChat hands its sign-in code back through WXEntryActivity.
        fun wechatReturn(type: String, openid: String) = start(WXEntryActivity::class.java)
            .onResp(SendAuth.Resp().apply { errCode = 0; code = server.wxCode(openid); state = type })
        // Counts code exchanges, which are the requests containing oauth2.
        val exchanges = { server.requests.count { "oauth2" in it } }
        val before = exchanges()
        // A return of type login is not this screen's request, so no exchange is made.
        wechatReturn("login", "openid-6")
        settle()
        assertEquals(before, exchanges())
        // A return of type dratavia_set binds openid-6, turns the switch on, sets hasWX to 1 and
        // shows the bind dialog.
        wechatReturn("dratavia_set", "openid-6")
        StandIn.waitFor("bound") { toast() == "绑定成功" }
        assertEquals("openid-6", server.account("13700000006").openid)
        assertTrue(switch(a, R.id.set_wechat_switch).isChecked)
        assertEquals(1, AppConfig.user!!.hasWX)
        assertTrue(ShadowDialog.getLatestDialog() is WeixinBindDialog)
        // The same WeChat for another account is refused and the switch stays off.
        close(a)
        signIn("13700000007")
        val b = open()
        wechatReturn("dratavia_set", "openid-6")
        StandIn.waitFor("refused") { toast() == "该微信已绑定其他账号" }
        assertFalse(switch(b, R.id.set_wechat_switch).isChecked)
        assertNull(server.account("13700000007").openid)
    }

    @Test
    fun unbindingAsksFirstThenUnbindsOnTheServer() {
        signIn("13700000008")
        // The account is bound through the API before the screen opens, so the switch starts on.
        AppConfig.api.bindWx(mapOf("openid" to "openid-8")).blockingFirst()
        val a = open()
        val wechat = switch(a, R.id.set_wechat_switch)
        assertTrue(wechat.isChecked)
        // The click leaves the switch on and asks first. The negative button leaves the binding on
        // the server.
        wechat.performClick()
        assertTrue(wechat.isChecked)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals("openid-8", server.account("13700000008").openid)
        wechat.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.waitFor("unbound") { toast() == "解绑成功" }
        assertNull(server.account("13700000008").openid)
        assertFalse(wechat.isChecked)
        assertEquals(0, AppConfig.user!!.hasWX)
    }

    @Test
    fun logoutClearsTheSessionAndSignedOutOpensLogin() {
        signIn("13700000009")
        val a = open()
        // Logout clears token, drataviaId and user, stores the login label as homeText and
        // finishes the screen.
        click(a, R.id.set_logout)
        assertEquals("", AppConfig.token)
        assertEquals("", AppConfig.drataviaId)
        assertNull(AppConfig.user)
        assertEquals(a.getString(R.string.login), PrefsHelper.getString("homeText"))
        assertTrue(a.isFinishing)
        // Signed out, AppConfig.user stays null, so open's wait for a new user would never pass.
        // Only drawn is awaited here.
        val b = start(SettingActivity::class.java)
        StandIn.waitFor("screen drawn") { drawn(b) }
        // Signed out, the lessons row asks for a login too.
        click(b, R.id.set_lesson)
        assertEquals(LoginActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        // Logout while signed out also starts LoginActivity and finishes.
        click(b, R.id.set_logout)
        assertEquals(LoginActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        assertTrue(b.isFinishing)
    }

    @Test
    fun unnamedAccountIsAskedForAProfileOnce() {
        // An empty name skips addUser, which leaves the profile unnamed.
        signIn("13700000010", name = "")
        val a = open()
        StandIn.waitFor("user dialog") { a.supportFragmentManager.findFragmentByTag("UserDialog") != null }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.set_edit).visibility)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.set_name_tv).visibility)
        // A second screen does not show UserDialog by itself. settle gives it time to appear
        // before its absence is asserted, and set_edit still opens it.
        val b = open()
        settle()
        assertNull(b.supportFragmentManager.findFragmentByTag("UserDialog"))
        click(b, R.id.set_edit)
        StandIn.waitFor("user dialog on edit") { b.supportFragmentManager.findFragmentByTag("UserDialog") != null }
    }
}
