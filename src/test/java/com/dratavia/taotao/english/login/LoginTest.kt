/*
 * Drives LoginActivity under Robolectric through its sign-in flows: password, SMS code, quick
 * register, password reset, country choice, WeChat app and QR sign-in, and the trial-gift step.
 * Each test seeds accounts directly through AppConfig.api against StandIn.server. It then starts
 * the activity with the extras its caller would send, works the page on top by view ids, and waits
 * with StandIn.waitFor for the page, toast or finish it expects. setUp clears the AppConfig login
 * fields and the stored login preferences, and destroy ends every activity the test started. Some
 * tests swap a server answer with StandIn.answering or replace the Rx computation scheduler, and
 * restore it before they end.
 */
package com.dratavia.taotao.english.login

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.singleactivity.NameActivity
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.web.X5WebActivity
import com.dratavia.taotao.english.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.diffdev.OAuthErrCode
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.robolectric.shadows.ShadowLooper
import java.net.ConnectException
import java.util.concurrent.TimeUnit

/** LoginActivity's flows, started with their callers' extras, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * The server the app's APIs reach; tests read SMS codes, WeChat codes, accounts and the
     * request log from it.
     */
    private val server = StandIn.server
    /**
     * The activity of the latest start(); a second start in one test replaces it.
     */
    private lateinit var login: LoginActivity
    /**
     * Every controller start() built, in order, so destroy() can end each one.
     */
    private val started = mutableListOf<ActivityController<LoginActivity>>()

    @Before
    fun setUp() {
        // CatonMonitor asks for every frame: frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
        // Cleared so a login from an earlier test can't pass as this one's result; the asserts
        // expect these to be set only by the flow under test.
        AppConfig.token = ""
        AppConfig.drataviaId = ""
        AppConfig.user = null
        // PrefsHelper keeps one SharedPreferences for the whole run: what a login stored stays.
        listOf("login_type", "phone", "country").forEach { PrefsHelper.putString(it, "") }
    }

    private fun start(vararg extras: Pair<String, Any>) {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
        // Int values keep their type; any other value is put as its toString(), so the gift URL
        // and birthday arrive as strings.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        // setup() takes the activity through create, start, resume and visible; the controller is
        // kept for destroy().
        login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().also { started += it }.get()
    }

    @After
    fun destroy() {
        // Their receivers would otherwise take the next test's WeChat codes (LocalBroadcastManager stays).
        started.forEach { it.destroy() }
    }

    /**
     * The page now shown: the last BaseFragment in the manager's list that still has a view, so
     * pages whose views were torn down are skipped.
     */
    private fun top() = login.supportFragmentManager.fragments.lastOrNull { it is BaseFragment<*, *> && it.view != null }

    /** Waits for the page on top to be an F (of that type, if given). */
    private inline fun <reified F : Fragment> page(type: Int? = null): F {
        // Re-checks until the page is F and, when type is given, its "type" argument matches; for
        // example, page<VerifyFragment>(9) passes only on the reset flow's code page.
        StandIn.waitFor(F::class.java.simpleName) { top() is F && (type == null || top()!!.arguments?.getInt("type") == type) }
        return top() as F
    }

    private fun Fragment.v(id: Int): View = requireView().findViewById(id)
    private fun Fragment.type(id: Int, text: String) = (v(id) as EditText).setText(text)
    private fun Fragment.text(id: Int) = (v(id) as TextView).text.toString()
    private fun Fragment.tap(id: Int) {
        // Fails with the view's resource entry name when it is disabled, so a test can't press a
        // button the user couldn't.
        assertTrue("${resources.getResourceEntryName(id)} enabled", v(id).isEnabled)
        v(id).performClick()
    }

    /**
     * Text of the latest toast's tv_content view, or null when there is no toast or no such view.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()
    private fun waitToast(text: String) = StandIn.waitFor("toast $text") { toast() == text }

    private fun finishedOk() {
        // Waits for finish() and then requires RESULT_OK, so a flow that finishes without success
        // still fails.
        StandIn.waitFor("login finished") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
    }

    /**
     * A four-digit code that differs from the real one: "0000", unless the real code is "0000",
     * which gives "1111".
     */
    private fun wrong(code: String) = if (code == "0000") "1111" else "0000"

    /** Types the phone on the phone page, asks for a code and gives the code page. */
    private fun askCode(phone: String, type: Int? = null): VerifyFragment {
        // The phone page of the flow; when type is given, it must belong to that flow.
        val ask = page<LoginVerifyFragment>(type)
        ask.type(R.id.loginverify_edit, phone)
        ask.tap(R.id.loginverify_btn)
        // F is inferred from the return type as VerifyFragment, so this waits for the code page of
        // the same type.
        return page(type)
    }

    /** An account of the phone at the server (with a password if given); its login answer. */
    private fun register(phone: String, password: String? = null) = AppConfig.api.run {
        requestMessageCode(phone, "86").blockingFirst()
        requestLoginMessageCode(phone, "86", server.smsCode(phone)).blockingFirst().also {
            if (password != null) setPassword(phone, "86", server.smsCode(phone), password).blockingFirst()
        }
    }

    /** An account of the phone bound to the WeChat user, as an earlier WeChat login left it. */
    private fun boundToWechat(openid: String, phone: String) {
        // Exchanges the server's WeChat code for the openid for an access token and signs in with
        // it. It then binds the phone through registerThird, with channel 1 and a fresh SMS code.
        val wxToken = AppConfig.wxWebApi.getWxAccessToken(server.wxCode(openid)).blockingFirst()
        AppConfig.api.loginWx(wxToken, "").blockingFirst()
        AppConfig.api.requestMessageCode(phone, "86").blockingFirst()
        AppConfig.api.registerThird(wxToken, "", phone, "86", 1, server.smsCode(phone)).blockingFirst()
    }

    /** What WXEntryActivity broadcasts when WeChat hands back a sign-in code. */
    private fun wechatReturns(code: String) =
            LocalBroadcastManager.getInstance(login).sendBroadcast(Intent(AppConfig.actionWechatReturn).putExtra("wx_code", code))

    @Test
    fun passwordLoginStoresTokenAndUser() {
        val account = register("13700000001", "secret1")
        // login_type "psw" makes the activity open on the password page.
        PrefsHelper.putString("login_type", "psw")
        start()
        val page = page<LoginPasswordFragment>()
        page.type(R.id.loginpassword_editphone, "13700000001")
        page.type(R.id.loginpassword_editpsw, "secret1")
        // A dropped connection leaves the button for another try.
        StandIn.answering("loginByPassword" to Observable.error<Any>(ConnectException())) {
            page.tap(R.id.loginpassword_btn)
            // The block ends only after the failed request came back, so the next tap reaches the
            // real loginByPassword.
            StandIn.waitFor("the button back") { page.v(R.id.loginpassword_btn).isEnabled }
        }
        page.tap(R.id.loginpassword_btn)
        finishedOk()
        assertEquals("13700000001", AppConfig.user!!.phoneNum)
        // drataviaId is the account's putaoid as text.
        assertEquals(account.data.putaoid.toString(), AppConfig.drataviaId)
        assertTrue(AppConfig.token.isNotEmpty())
        // A password login records its type, the same value the tests set to open on the password
        // page.
        assertEquals("psw", PrefsHelper.getString("login_type"))
    }

    @Test
    fun passwordLoginRefusesABadPhoneAndAWrongPassword() {
        register("13700000002", "secret2")
        PrefsHelper.putString("login_type", "psw")
        start()
        val page = page<LoginPasswordFragment>()
        page.type(R.id.loginpassword_editpsw, "secret2")
        // Seven digits don't fit the phone rule, so the button stays disabled even with a password
        // typed.
        page.type(R.id.loginpassword_editphone, "1370000")
        assertFalse(page.v(R.id.loginpassword_btn).isEnabled)
        // Moving focus from the phone field to the password field is what shows the wrong-phone
        // hint.
        page.v(R.id.loginpassword_editphone).requestFocus()
        page.v(R.id.loginpassword_editpsw).requestFocus()
        assertEquals(View.VISIBLE, page.v(R.id.loginpassword_wrongphone).visibility)
        page.type(R.id.loginpassword_editphone, "13700000002")
        page.type(R.id.loginpassword_editpsw, "secret9")
        // Correct phone with a wrong password: the hint appears, the button comes back and no
        // token is stored.
        page.tap(R.id.loginpassword_btn)
        StandIn.waitFor("wrong password shown") { page.v(R.id.loginpassword_wrongpsw).visibility == View.VISIBLE }
        assertEquals("密码错误", page.text(R.id.loginpassword_wrongpsw))
        assertTrue(page.v(R.id.loginpassword_btn).isEnabled)
        assertEquals("", AppConfig.token)
        // Typing the password again clears the hint.
        page.v(R.id.loginpassword_editpsw).requestFocus()
        page.type(R.id.loginpassword_editpsw, "secret2")
        assertEquals(View.INVISIBLE, page.v(R.id.loginpassword_wrongpsw).visibility)
    }

    @Test
    fun codeLoginOfAKnownPhoneLogsInAfterAWrongCode() {
        register("13700000003")
        start()
        val verify = askCode("13700000003")
        assertEquals("已发送至13700000003", verify.text(R.id.verify_phone))
        // No button is tapped; typing a full code is enough to submit it, and a wrong one keeps
        // the page with the error shown.
        verify.type(R.id.verify_edit, wrong(server.smsCode("13700000003")))
        StandIn.waitFor("wrong code shown") { verify.v(R.id.verify_errorcode).visibility == View.VISIBLE }
        assertEquals("验证码错误", verify.text(R.id.verify_errorcode))
        verify.type(R.id.verify_edit, server.smsCode("13700000003"))
        finishedOk()
        assertEquals("13700000003", AppConfig.user!!.phoneNum)
        // A code login stores its type and the phone.
        assertEquals("verify", PrefsHelper.getString("login_type"))
        assertEquals("13700000003", PrefsHelper.getString("phone"))
    }

    @Test
    fun resendAfterTheCountdownSendsANewCode() {
        val clock = TestScheduler()
        // Rx computation work now runs on this TestScheduler, whose time moves only when the test
        // moves it; reset() in finally restores the defaults for other tests.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            start()
            val verify = askCode("13700000015")
            // The countdown starts on a background thread: its first tick, then 58 seconds on.
            StandIn.waitFor("countdown") { clock.triggerActions(); verify.text(R.id.verify_resend1) == "59s后重新获取" }
            // The countdown shows 59s at its first tick; 58 seconds later it reads 1s, and one
            // more second opens resend.
            clock.advanceTimeBy(58, TimeUnit.SECONDS)
            StandIn.waitFor("countdown") { verify.text(R.id.verify_resend1) == "1s后重新获取" }
            assertEquals(View.INVISIBLE, verify.v(R.id.verify_resend2).visibility)
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            StandIn.waitFor("resend offered") { verify.v(R.id.verify_resend2).visibility == View.VISIBLE }
            verify.tap(R.id.verify_resend2)
            // Two code requests for this phone: the first from askCode, the second from resend.
            StandIn.waitFor("second code") { server.requests.toList().count { it.contains("messageCode?phone=13700000015") } == 2 }
            // The new countdown starts again at 59s and hides resend.
            StandIn.waitFor("countdown again") { clock.triggerActions(); verify.text(R.id.verify_resend1) == "59s后重新获取" }
            assertEquals(View.INVISIBLE, verify.v(R.id.verify_resend2).visibility)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun quickRegisterOfANewPhoneGoesOnToThePassword() {
        // Action 5 opens the quick-register flow, whose pages carry type 5.
        start("action" to 5)
        assertEquals("快速注册", page<LoginVerifyFragment>(5).text(R.id.login_title))
        val verify = askCode("13700000004", 5)
        // This flow's code page offers a link to an existing account.
        assertEquals("已有帐号", verify.text(R.id.login_right_tv))
        verify.type(R.id.verify_edit, server.smsCode("13700000004"))
        // A new phone leads to setting a password, with the account already made and its putaoid
        // stored.
        page<TaoSetPasswordFragment>()
        assertEquals(server.account("13700000004").putaoid.toString(), AppConfig.drataviaId)
        // Once the password page is shown, no code page is left in the fragment manager.
        assertTrue(login.supportFragmentManager.fragments.none { it is VerifyFragment })
    }

    @Test
    fun newPhoneSetsAPasswordAndIsAskedForAName() {
        start()
        askCode("13700000005").type(R.id.verify_edit, server.smsCode("13700000005"))
        val set = page<TaoSetPasswordFragment>()
        // Five characters keep the button disabled.
        set.type(R.id.setpsw_edit, "abc12")
        assertFalse(set.v(R.id.setpsw_btn).isEnabled)
        // Six characters enable the button, but the trimmed password sent is too short.
        set.type(R.id.setpsw_edit, "abc12 ")
        set.tap(R.id.setpsw_btn)
        waitToast("密码至少6位")
        set.type(R.id.setpsw_edit, "abc123")
        set.tap(R.id.setpsw_btn)
        // After the password is saved, the activity asks for a name through NameActivity, for a
        // result, before finishing.
        StandIn.waitFor("name picker") { shadowOf(login).peekNextStartedActivityForResult() != null }
        assertEquals("abc123", server.account("13700000005").password)
        val name = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(NameActivity::class.java.name, name.component!!.className)
        // hiddenBack is true; TaoLoginTest shows this hides the name screen's back button.
        assertTrue(name.getBooleanExtra("hiddenBack", false))
    }

    @Test
    fun skippingThePasswordStillLogsInWithThePickedName() {
        start()
        askCode("13700000006").type(R.id.verify_edit, server.smsCode("13700000006"))
        // Skipping still asks for a name, and the activity stays open until that result comes
        // back.
        page<TaoSetPasswordFragment>().tap(R.id.setpsw_jump)
        StandIn.waitFor("name picker") { shadowOf(login).peekNextStartedActivityForResult() != null }
        val name = shadowOf(login).nextStartedActivityForResult.intent
        assertFalse(login.isFinishing)
        // The name screen's answer carries the picked name in the "name" extra.
        shadowOf(login).receiveResult(name, Activity.RESULT_OK, Intent().putExtra("name", "Bella"))
        finishedOk()
        assertEquals("Bella", AppConfig.user!!.eng_name)
        // No password was ever set on the account.
        assertNull(server.account("13700000006").password)
    }

    @Test
    fun forgottenPasswordIsResetWithACode() {
        register("13700000007", "oldpass1")
        PrefsHelper.putString("login_type", "psw")
        start()
        // The find-password link carries the typed phone into the reset flow, type 9.
        page<LoginPasswordFragment>().apply { type(R.id.loginpassword_editphone, "13700000007") }.tap(R.id.login_to_find_password)
        val ask = page<LoginVerifyFragment>(9)
        assertEquals("找回密码", ask.text(R.id.login_title))
        assertEquals("13700000007", ask.text(R.id.loginverify_edit))
        ask.tap(R.id.loginverify_btn)
        val verify = page<VerifyFragment>(9)
        verify.type(R.id.verify_edit, wrong(server.smsCode("13700000007")))
        StandIn.waitFor("wrong code shown") { verify.v(R.id.verify_errorcode).visibility == View.VISIBLE }
        verify.type(R.id.verify_edit, server.smsCode("13700000007"))
        val set = page<SetNewPasswordFragment>()
        set.type(R.id.setnewpsw_edit1, "newpass1")
        set.type(R.id.setnewpsw_edit2, "newpass2")
        set.tap(R.id.setnewpsw_btn)
        // The mismatch is caught before any request, so the toast is checked at once without
        // waiting.
        assertEquals("两次密码不相同", toast())
        set.type(R.id.setnewpsw_edit2, "newpass1")
        set.tap(R.id.setnewpsw_btn)
        // A saved password goes back to the password page, with a success toast.
        page<LoginPasswordFragment>()
        assertEquals("保存成功", toast())
        assertEquals("newpass1", server.account("13700000007").password)
    }

    @Test
    fun pickedCountryChangesTheCodeAndThePhoneRule() {
        start()
        val ask = page<LoginVerifyFragment>()
        // The country code button opens the country list.
        ask.tap(R.id.loginverify_countrycode)
        val rv = page<CountryFragment>().v(R.id.logincountry_rv) as RecyclerView
        // Rows appear only after the list loads, so the test waits for them.
        StandIn.waitFor("country rows") { rv.childCount > 0 }
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.login_country_tv).text == "中国香港" }
        assertEquals("+852", row.findViewById<TextView>(R.id.login_code_tv).text.toString())
        row.performClick()
        // Picking a row returns to the same phone page instance, which now shows the picked
        // country.
        assertEquals(ask, page<LoginVerifyFragment>())
        assertEquals("+852", ask.text(R.id.loginverify_countrycode))
        assertEquals("中国香港", ask.text(R.id.loginverify_country))
        // The pick is stored as name, code and phone pattern joined by "&"; this pattern takes
        // exactly 8 digits.
        assertEquals("中国香港&852&^\\d{8}$", PrefsHelper.getString("country"))
        ask.type(R.id.loginverify_edit, "913456789")
        // Nine digits fail that pattern, so the button stays disabled.
        assertFalse(ask.v(R.id.loginverify_btn).isEnabled)
        askCode("91345678")
        // The code request carries the picked country code in place of 86.
        assertTrue(server.requests.toList().any { it.contains("messageCode?phone=91345678&countryCode=852") })
    }

    @Test
    fun weChatButtonAsksWeChatWhoseReturnLogsInABoundAccountAndRefusesAStaleCode() {
        boundToWechat("wx-openid-7", "13700000008")
        // A phone with WeChat installed: the sign-in request goes to the WeChat app.
        val wx = AppConfig.wxApi!!
        val sent = mutableListOf<BaseReq>()
        // A java.lang.reflect.Proxy over IWXAPI: it reports WeChat as installed, records each
        // sendReq (add's true serves as its Boolean result) and passes other calls to the real
        // object; args is null for calls without arguments.
        AppConfig.wxApi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
            when (m.name) {
                "isWXAppInstalled" -> true
                "sendReq" -> sent.add(args[0] as BaseReq)
                else -> m.invoke(wx, *(args ?: arrayOf()))
            }
        } as IWXAPI
        try {
            start()
            page<LoginVerifyFragment>().tap(R.id.loginverify_wechat)
        } finally {
            // Restored right after the tap, since only the button's request goes through the
            // proxy.
            AppConfig.wxApi = wx
        }
        // Exactly one request was sent, a SendAuth.Req with the user-info scope.
        assertEquals("snsapi_userinfo", (sent.single() as SendAuth.Req).scope)
        // A code the server doesn't know is refused with a toast, and the login page stays.
        wechatReturns("stale-code")
        waitToast("微信授权失败")
        assertFalse(login.isFinishing)
        // WeChat hands its code back through WXEntryActivity.
        Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
                .onResp(SendAuth.Resp().apply { errCode = 0; code = server.wxCode("wx-openid-7") })
        // WXEntryActivity turns the valid code into the broadcast that logs in the bound account.
        finishedOk()
        assertEquals("微信已登录", toast())
        assertEquals("13700000008", AppConfig.user!!.phoneNum)
        assertEquals(server.account("13700000008").putaoid.toString(), AppConfig.drataviaId)
    }

    @Test
    fun weChatAccountWithoutAPhoneBindsOne() {
        // This phone is already bound to another WeChat user, while 13700000010 has an account
        // with no WeChat.
        boundToWechat("wx-openid-other", "13700000009")
        register("13700000010")
        start()
        page<LoginVerifyFragment>()
        // wx-openid-8 has no account, so the activity asks for a phone to bind, on pages of type
        // 3.
        wechatReturns(server.wxCode("wx-openid-8"))
        val bind = page<LoginVerifyFragment>(3)
        assertEquals("首次登录绑定手机", bind.text(R.id.login_title))
        bind.type(R.id.loginverify_edit, "13700000009")
        bind.tap(R.id.loginverify_btn)
        // A phone bound to other WeChat user is refused with a toast, and the bind page stays for
        // another phone.
        waitToast("该手机号已绑定其他微信")
        // askCode types the second phone over the first on the same bind page.
        val verify = askCode("13700000010", 3)
        verify.type(R.id.verify_edit, server.smsCode("13700000010"))
        finishedOk()
        assertEquals("wx-openid-8", server.account("13700000010").openid)
        assertEquals(1, AppConfig.user!!.hasWX)
        assertEquals("13700000010", PrefsHelper.getString("phone"))
    }

    /** Waits for the QR-code page to hand over to WeChat, whose QR service doesn't run here. */
    private fun handedToWechat() = StandIn.waitFor("WeChat QR auth") {
        // The WeChat SDK logs under this tag; a message starting "start auth" shows the QR page
        // has started its sign-in.
        ShadowLog.getLogsForTag("MicroMsg.SDK.DiffDevOAuth").any { it.msg.startsWith("start auth") }
    }

    @Test
    fun qrCodeBindFromSettingsBindsWeChat() {
        // Tasks given to AsyncTask's executor are dropped, so none of them runs.
        ShadowPausedAsyncTask.overrideExecutor { }
        val account = register("13700000011")
        // A signed-in user with token and profile, as the settings screen would have.
        AppConfig.token = account.data.token
        AppConfig.user = AppConfig.api.getUser_v3().blockingFirst()
        // Action 1 opens the QR page in bind mode.
        start("action" to 1)
        val qr = page<WechatFragment>()
        assertEquals("绑定微信", qr.text(R.id.wechat_title))
        handedToWechat()
        // Reaching that point took a ticket request to the server.
        assertTrue(StandIn.requested("cgi-bin/ticket/getticket"))
        // The test plays WeChat's part by calling the listener with success and a valid code.
        qr.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, server.wxCode("wx-openid-11"))
        finishedOk()
        assertEquals("wx-openid-11", server.account("13700000011").openid)
        assertEquals(1, AppConfig.user!!.hasWX)
    }

    @Test
    fun aBindAnswerArrivingAfterTheScreenIsLeftIsDropped() {
        ShadowPausedAsyncTask.overrideExecutor { }
        AppConfig.token = register("13700000017").data.token
        val crashes = mutableListOf<Throwable>()
        // Errors RxJava can't deliver are collected here instead of being thrown.
        RxJavaPlugins.setErrorHandler { crashes += it }
        // A subject as the bindWx answer; it emits nothing until the test makes it fail.
        val bind = PublishSubject.create<Any>()
        StandIn.answering("bindWx" to bind) {
            start("action" to 1)
            page<WechatFragment>().onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, server.wxCode("wx-openid-17"))
            // Waits for the fragment to subscribe, so the bind request is still pending when the
            // screen goes.
            StandIn.waitFor("bind asked") { bind.hasObservers() }
        }
        // Taken out of started so destroy() won't end it again; the activity is paused, stopped
        // and destroyed while the request is still open.
        started.removeAt(started.lastIndex).pause().stop().destroy()
        // The failure arrives after the screen is gone; the main looper then runs anything it
        // posted.
        bind.onError(ConnectException())
        ShadowLooper.idleMainLooper()
        // Reset comes before the assert so the handler is cleared even if the assert fails; the
        // empty list shows that no error fell through to RxJava's global handler.
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun qrCodeLoginRetriesAfterATimeoutThenLogsIn() {
        ShadowPausedAsyncTask.overrideExecutor { }
        boundToWechat("wx-openid-12", "13700000012")
        start()
        // No WeChat app here: the WeChat button opens the QR-code login.
        page<LoginVerifyFragment>().tap(R.id.loginverify_wechat)
        // With no app, the button opens the QR page of type 0, titled for QR login.
        val qr = page<WechatFragment>(0)
        assertEquals("微信扫码登录", qr.text(R.id.wechat_title))
        handedToWechat()
        // A timeout offers retry.
        qr.onAuthFinish(OAuthErrCode.WechatAuth_Err_Timeout, null)
        assertEquals(View.VISIBLE, qr.v(R.id.loginwechat_retry).visibility)
        // Tickets asked for so far; a retry must ask for another.
        val tickets = server.requests.toList().count { it.contains("getticket") }
        qr.tap(R.id.loginwechat_retry)
        StandIn.waitFor("new QR code") { server.requests.toList().count { it.contains("getticket") } > tickets }
        // A login that fails after the scan says so and offers a new QR code.
        StandIn.answering("loginWx" to Observable.error<Any>(ConnectException())) {
            qr.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, server.wxCode("wx-openid-12"))
            waitToast("登录失败，请重试")
        }
        // The failure also led to another ticket, on top of the one the retry got.
        StandIn.waitFor("QR code after the failure") { server.requests.toList().count { it.contains("getticket") } > tickets + 1 }
        // The same code with the real loginWx logs in the bound phone's account.
        qr.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, server.wxCode("wx-openid-12"))
        finishedOk()
        assertEquals("13700000012", AppConfig.user!!.phoneNum)
    }

    @Test
    fun giftAfterBirthdayOpensTheTrialPageThenSendsTheLesson() {
        // The gift URL is the server's meetGift path; the request check below shows putaoid and
        // birthday added to it.
        val gift = server.url() + "/course_v2/course/trial/meetGift"
        // Action 13 is the gift flow; start() passes the URL and birthday as strings.
        start("action" to 13, "meetGiftUrl" to gift, "birthday" to "2015-06-01")
        assertEquals("还差一步", page<LoginVerifyFragment>(13).text(R.id.login_title))
        askCode("13700000013", 13).type(R.id.verify_edit, server.smsCode("13700000013"))
        finishedOk()
        // The first claim opens the trial page in X5WebActivity.
        val web = shadowOf(login).nextStartedActivity
        assertEquals(X5WebActivity::class.java.name, web.component!!.className)
        assertTrue(web.getStringExtra("url")!!.startsWith(server.url() + "/files/trial/"))
        assertTrue(server.requests.toList().any { it.contains("meetGift?putaoid=${AppConfig.drataviaId}&birthday=2015-06-01") })
        // The gift once claimed: its lesson is sent on instead.
        var cid: String? = null
        // Listens for the experience broadcast and keeps the lesson's cid.
        LocalBroadcastManager.getInstance(login).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { cid = intent.getStringExtra("cid") }
        }, IntentFilter(AppConfig.actionExperience))
        // The same phone and gift again, in a new activity that replaces login.
        start("action" to 13, "meetGiftUrl" to gift, "birthday" to "2015-06-01")
        askCode("13700000013", 13).type(R.id.verify_edit, server.smsCode("13700000013"))
        finishedOk()
        assertTrue(cid!!.isNotEmpty())
        // This time no page is opened.
        assertNull(shadowOf(login).nextStartedActivity)
        // An answer without its data still finishes the login.
        server.files["/files/gift-empty"] = """{"code":200}""".toByteArray()
        start("action" to 13, "meetGiftUrl" to server.url() + "/files/gift-empty", "birthday" to "2015-06-01")
        askCode("13700000013", 13).type(R.id.verify_edit, server.smsCode("13700000013"))
        finishedOk()
    }

    @Test
    fun aCodeThatCantBeSentSaysSoAndLetsTheUserTryAgain() {
        start()
        val ask = page<LoginVerifyFragment>()
        ask.type(R.id.loginverify_edit, "13700000016")
        // While the block runs, the code request fails with a dropped connection.
        StandIn.answering("requestMessageCode" to Observable.error<Any>(ConnectException())) {
            ask.tap(R.id.loginverify_btn)
            waitToast(login.getString(R.string.net_error))
        }
        // The button still works, and the real answer opens the code page of type 0.
        ask.tap(R.id.loginverify_btn)
        page<VerifyFragment>(0)
    }

    @Test
    fun agreementIsNeededAndItsLinksOpenTheirPages() {
        start()
        val ask = page<LoginVerifyFragment>()
        ask.type(R.id.loginverify_edit, "13700000014")
        // The agreement box starts ticked, so a valid phone alone enables the button.
        assertTrue(ask.v(R.id.loginverify_btn).isEnabled)
        (ask.v(R.id.loginverify_checkbox) as CheckBox).isChecked = false
        assertFalse(ask.v(R.id.loginverify_btn).isEnabled)
        val treaty = ask.v(R.id.loginverify_treaty) as TextView
        val links = (treaty.text as Spanned).getSpans(0, treaty.text.length, ClickableSpan::class.java)
        assertEquals(2, links.size)
        // The first span opens the user protocol page and the second the privacy page, each
        // through a started activity with a url extra.
        links[0].onClick(treaty)
        assertTrue(shadowOf(login).nextStartedActivity.getStringExtra("url")!!.contains("userProtocol.html"))
        links[1].onClick(treaty)
        assertTrue(shadowOf(login).nextStartedActivity.getStringExtra("url")!!.contains("privacy.html"))
        // Offline, a link only says so.
        val connectivity = login.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the link only shows the net_error toast and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        links[0].onClick(treaty)
        assertEquals(login.getString(R.string.net_error), toast())
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
