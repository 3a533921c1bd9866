/*
 * Opens the Tao login screens inside LoginActivity through its showFragment, finds each by its
 * "name_type" tag and drives their views directly. The screens covered are code entry, the resend
 * countdown, password reset, the gift step, WeChat binding and the country list, plus
 * TaoNameActivity's name picker. Instead of going through the phone page, a test sets host fields
 * such as phone, wxCode and wxToken, and gets a code by asking the API itself. Frames are paused
 * in setUp, so idle() moves the looper clock on to let frames and fragment commits run before
 * views are read. Results are checked on the host, AppConfig, PrefsHelper and the server's
 * accounts and request log.
 */
package com.dratavia.taotao.english.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.view.TagCloudView
import com.dratavia.taotao.english.web.X5WebActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import me.leefeng.libverify.VerificationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** the Tao* login screens, hosted by LoginActivity and opened by the names they are called by. */
@RunWith(RobolectricTestRunner::class)
class TaoLoginTest {
    private val server = StandIn.server

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        // No login from an earlier test stays in AppConfig.
        AppConfig.token = ""
        AppConfig.user = null
    }

    /** Runs the main looper with the clock moved on, so frames run and commits waiting behind them too. */
    private fun idle() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /**
     * Each host goes through setup() and one idle(), so its first screen is laid out before a test
     * opens another.
     */
    private fun login(intent: Intent = Intent()): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get().also { idle() }

    /** Opens a screen through the host, as the Tao screens open each other; answers its view. */
    private fun LoginActivity.open(name: String, type: Int, callback: ((JsonWrapper) -> Unit)? = null): View {
        // The fragment is tagged "name_type", for example TaoVerifyFragment_9, which is how it is
        // found below.
        showFragment(name, type, callback)
        idle()
        return supportFragmentManager.findFragmentByTag("${name}_$type")!!.requireView()
    }

    /**
     * Checks only the type 0 tag, which the screens a flow moves on to carry here:
     * TaoSetPasswordFragment, TaoSetNewPasswordFragment and LoginPasswordFragment.
     */
    private fun LoginActivity.shows(name: String) = supportFragmentManager.findFragmentByTag("${name}_0")?.isAdded == true

    /** The SMS code the previous screen had sent to the phone. */
    private fun sms(phone: String): String {
        // The request comes first, so the server has a code for the phone to answer with.
        AppConfig.api.requestMessageCode(phone, "86").blockingFirst()
        return server.smsCode(phone)
    }

    /** An account that signed up earlier. */
    private fun signedUp(phone: String) {
        // Signs in once with a code, which makes the account.
        AppConfig.api.requestLoginMessageCode(phone, "86", sms(phone)).blockingFirst()
    }

    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun codeEntryTurnsAWrongCodeAwayAndLogsInWithTheRightOne() {
        signedUp("13700000001")
        // phone is set directly on the host, where the phone page would have put it.
        val host = login().apply { phone = "13700000001" }
        val code = sms("13700000001")
        val screen = host.open("TaoVerifyFragment", 0)
        assertEquals("登录", screen.text(R.id.login_title))
        assertEquals("已发送至13700000001", screen.text(R.id.verify_phone))
        val error = screen.findViewById<TextView>(R.id.verify_errorcode)
        // A wrong code of the same length, one more than the real code wrapped to four digits:
        // "0417" gives "0418" and "9999" gives "0000".
        screen.findViewById<VerificationView>(R.id.verify_edit).setText(String.format("%04d", (code.toInt() + 1) % 10000))
        StandIn.waitFor("refusal") { error.visibility == View.VISIBLE }
        assertEquals("验证码错误", error.text.toString())
        assertFalse(host.isFinishing)
        // Typing the whole right code submits it.
        screen.findViewById<VerificationView>(R.id.verify_edit).setText(code)
        StandIn.waitFor("login") { host.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(host).resultCode)
        assertEquals("13700000001", AppConfig.user!!.phoneNum)
        assertEquals("verify", PrefsHelper.getString("login_type"))
    }

    @Test
    fun resendOpensWhenTheCountdownEndsAndSendsANewCode() {
        val clock = TestScheduler()
        // Rx computation work runs on this TestScheduler, whose clock moves only when the test
        // moves it; the finally block removes the handler.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val host = login().apply { phone = "13700000002" }
            sms("13700000002")
            val screen = host.open("TaoVerifyFragment", 0)
            // triggerActions inside the wait runs the first tick once the countdown has been
            // scheduled on its thread.
            StandIn.waitFor("countdown") { clock.triggerActions(); screen.text(R.id.verify_resend1) == "59s后重新获取" }
            assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.verify_resend2).visibility)
            // 59 seconds on from the 59s tick the countdown ends and resend opens.
            clock.advanceTimeBy(59, TimeUnit.SECONDS)
            StandIn.waitFor("resend offered") { screen.findViewById<View>(R.id.verify_resend2).visibility == View.VISIBLE }
            // Code requests so far, so the resend must add exactly one.
            val sent = server.requests.count { it.contains("user/messageCode?") }
            screen.findViewById<View>(R.id.verify_resend2).performClick()
            StandIn.waitFor("countdown again") { screen.findViewById<View>(R.id.verify_resend2).visibility == View.INVISIBLE }
            assertEquals(sent + 1, server.requests.count { it.contains("user/messageCode?") })
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    /** Setting the password itself (save, skip, name) is LoginTest's: the same TaoSetPasswordFragment. */
    @Test
    fun aNewPhoneGoesOnToSetAPassword() {
        val host = login().apply { phone = "13700000003" }
        val code = sms("13700000003")
        host.open("TaoVerifyFragment", 0).findViewById<VerificationView>(R.id.verify_edit).setText(code)
        StandIn.waitFor("set-password screen") { host.shows("TaoSetPasswordFragment") }
        // The host keeps the code that was verified.
        assertEquals(code, host.verifyCode)
        // The new account's putaoid is already stored, while the host stays open for the password.
        assertEquals(server.account("13700000003").putaoid.toString(), AppConfig.drataviaId)
        assertFalse(host.isFinishing)
    }

    @Test
    fun aForgottenPasswordIsResetWithTheCode() {
        signedUp("13700000005")
        val host = login().apply { phone = "13700000005" }
        val verify = host.open("TaoVerifyFragment", 9)
        assertEquals("找回密码", verify.text(R.id.login_title))
        verify.findViewById<VerificationView>(R.id.verify_edit).setText(sms("13700000005"))
        StandIn.waitFor("new-password screen") { host.shows("TaoSetNewPasswordFragment") }
        // A second idle lets the new screen's view settle before it is read.
        idle()
        val screen = host.supportFragmentManager.findFragmentByTag("TaoSetNewPasswordFragment_0")!!.requireView()
        val save = screen.findViewById<View>(R.id.setnewpsw_btn)
        screen.findViewById<EditText>(R.id.setnewpsw_edit1).setText("newpw1")
        // With one field filled, save stays disabled; with both filled it is enabled, even when
        // they differ.
        assertFalse(save.isEnabled)
        screen.findViewById<EditText>(R.id.setnewpsw_edit2).setText("newpw2")
        assertTrue(save.isEnabled)
        save.performClick()
        assertEquals("两次密码不相同", toast())
        // The mismatch stops the flow before any reset request reaches the server.
        assertFalse(server.requests.any { it.contains("password/reset") })
        screen.findViewById<EditText>(R.id.setnewpsw_edit2).setText("newpw1")
        save.performClick()
        StandIn.waitFor("saved") { toast() == "保存成功" }
        assertEquals("newpw1", server.account("13700000005").password)
        idle()
        // After saving, the flow returns to the password login screen.
        assertTrue(host.shows("LoginPasswordFragment"))
    }

    @Test
    fun theGiftStepLogsInAndOpensTheTrialLesson() {
        val gift = Intent().putExtra("action", 13).putExtra("birthday", "2016-05-01")
            .putExtra("meetGiftUrl", server.url() + "/course_v2/course/trial/meetGift")
        val host = login(gift).apply { phone = "13700000006" }
        val code = sms("13700000006")
        val screen = host.open("TaoVerifyFragment", 13)
        assertEquals("还差一步", screen.text(R.id.login_title))
        screen.findViewById<VerificationView>(R.id.verify_edit).setText(code)
        StandIn.waitFor("trial lesson") { host.isFinishing }
        // The lesson is started for a result in X5WebActivity, at the server's trial page, with
        // isPortrait false.
        val lesson = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(X5WebActivity::class.java.name, lesson.component!!.className)
        assertEquals(server.url() + "/files/trial/older.html", lesson.getStringExtra("url"))
        assertFalse(lesson.getBooleanExtra("isPortrait", true))
        assertEquals(server.account("13700000006").putaoid.toString(), AppConfig.drataviaId)
        assertEquals(Activity.RESULT_OK, shadowOf(host).resultCode)
    }

    @Test
    fun aGiftAnswerWithoutItsDataStillLogsIn() {
        // A gift answer with a code and no data field.
        server.files["/files/gift-empty"] = """{"code":200}""".toByteArray()
        val gift = Intent().putExtra("action", 13).putExtra("birthday", "2016-05-01").putExtra("meetGiftUrl", server.url() + "/files/gift-empty")
        val host = login(gift).apply { phone = "13700000018" }
        val code = sms("13700000018")
        host.open("TaoVerifyFragment", 13).findViewById<VerificationView>(R.id.verify_edit).setText(code)
        StandIn.waitFor("login") { host.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(host).resultCode)
    }

    @Test
    fun afterWeChatTheCodeBindsThePhonesAccount() {
        signedUp("13700000007")
        // WeChat sign-in found an account with no phone; its token answer is kept for binding.
        val wx = server.wxCode("openid-tao")
        val token = AppConfig.wxWebApi.getWxAccessToken(wx).blockingFirst()
        // The WeChat login reports that the account has no phone, which is the case that leads to
        // binding.
        assertFalse(AppConfig.api.loginWx(token, wx).blockingFirst().data.hasPhoneNum)
        // The host holds what the WeChat sign-in left (its code, channel 1 and token), plus the
        // phone to bind.
        val host = login().apply { phone = "13700000007"; wxCode = wx; thirdPartyChannel = 1; wxToken = token }
        val code = sms("13700000007")
        val screen = host.open("TaoVerifyFragment", 3)
        assertEquals("首次登录绑定手机", screen.text(R.id.login_title))
        screen.findViewById<VerificationView>(R.id.verify_edit).setText(code)
        StandIn.waitFor("login") { host.isFinishing }
        // Binding put the WeChat openid on the phone's account.
        assertEquals("openid-tao", server.account("13700000007").openid)
        assertEquals(1, AppConfig.user!!.hasWX)
    }

    @Test
    fun aCountryPickedFromTheListSetsTheCodeAndPattern() {
        val host = login()
        var picked: JsonWrapper? = null
        // The callback receives the picked country as a JsonWrapper.
        val screen = host.open("TaoCountryFragment", 0) { picked = it }
        val list = screen.findViewById<RecyclerView>(R.id.logincountry_rv)
        // A row exists only once the list is loaded and laid out; position 1 is the one checked.
        StandIn.waitFor("country list") { list.findViewHolderForAdapterPosition(1) != null }
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("中国香港", row.text(R.id.login_country_tv))
        assertEquals("+852", row.text(R.id.login_code_tv))
        row.performClick()
        idle()
        // The host keeps the code with its plus sign, while the callback gets it without one.
        assertEquals("+852", host.countryCode)
        // The stored pattern takes exactly 8 digits, so the 11-digit number fails.
        assertTrue(host.matchesPhone("91234567") && !host.matchesPhone("13800000000"))
        assertEquals("中国香港&852&^\\d{8}$", PrefsHelper.getString("country"))
        assertEquals("852", picked!!.getString("countryCode"))
        // Picking a country closes the list.
        assertFalse(host.shows("TaoCountryFragment"))
    }

    @Test
    fun theCountryListSaysWhenThereIsNoNetwork() {
        val app = RuntimeEnvironment.getApplication()
        // No active network for the app's ConnectivityManager.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val asked = server.requests.count { it.contains("country/codes") }
        val screen = login().open("TaoCountryFragment", 0)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.logincountry_nonet).visibility)
        // No request for the codes was made while offline.
        assertEquals(asked, server.requests.count { it.contains("country/codes") })
    }

    /**
     * Each adapter position is a TagCloudView of name cells; the result is null until that row and
     * cell are laid out.
     */
    private fun cell(name: TaoNameActivity, group: Int, index: Int): TextView? =
        (name.findViewById<RecyclerView>(R.id.name_rv).findViewHolderForAdapterPosition(group)?.itemView as TagCloudView?)
            ?.getChildAt(index) as TextView?

    private fun names(vararg extras: Pair<String, Boolean>): TaoNameActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TaoNameActivity::class.java)
        // Boolean extras such as isBoy and hiddenBack.
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Waits for the first cell of the first group, which shows the list has loaded.
        return Robolectric.buildActivity(TaoNameActivity::class.java, intent).setup().get()
            .also { name -> StandIn.waitFor("the name list") { cell(name, 0, 0) != null } }
    }

    @Test
    fun aNamePickedFromTheListIsAnswered() {
        val name = names("isBoy" to false)
        // With isBoy false, the first cell of the second group is Bella.
        val bella = cell(name, 1, 0)!!
        assertEquals("Bella", bella.text.toString())
        bella.performClick()
        // A tap only shows the name; confirm sends it back.
        assertEquals("Bella", name.findViewById<TextView>(R.id.name_voice).text.toString())
        name.findViewById<View>(R.id.name_voice_confirm).performClick()
        assertTrue(name.isFinishing)
        assertEquals("Bella", shadowOf(name).resultIntent.getStringExtra("name"))
        assertFalse(shadowOf(name).resultIntent.getBooleanExtra("isBoy", true))
        // The confirmed name is also kept as AppConfig.nickName.
        assertEquals("Bella", AppConfig.nickName)
    }

    @Test
    fun aTypedNameMustBeLettersAndTakesTheTabsGender() {
        val name = names("hiddenBack" to true)
        val typed = name.findViewById<EditText>(R.id.name_et)
        val confirm = name.findViewById<View>(R.id.name_et_confirm)
        // hiddenBack true hides the back button.
        assertEquals(View.GONE, name.findViewById<View>(R.id.name_back).visibility)
        confirm.performClick()
        assertEquals("姓名不能为空", toast())
        // A name with a digit is refused with the English-name toast, and the screen stays open.
        typed.setText("Tom1")
        confirm.performClick()
        assertEquals("请填写您的英文名", toast())
        assertFalse(name.isFinishing)
        // The girl tab makes isBoy false in the result.
        name.findViewById<android.widget.RadioGroup>(R.id.name_rg).check(R.id.name_girl_rb)
        typed.setText("Tom")
        confirm.performClick()
        assertEquals("Tom", shadowOf(name).resultIntent.getStringExtra("name"))
        assertFalse(shadowOf(name).resultIntent.getBooleanExtra("isBoy", true))
    }
}
