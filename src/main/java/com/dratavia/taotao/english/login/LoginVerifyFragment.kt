/*
 * Runs the phone-number step of a login screen. It checks the entered number and the agreement
 * checkbox, requests an SMS code in the way chosen by the "type" argument, and then opens the
 * verification screen. loadData wires the views through RxBinding streams and click listeners,
 * sendVerifyCode branches on types 0, 3, 5, 9 and 13, and setupTitleForType adjusts texts and
 * visibility for the same types. WeChat sign-in runs through loginWithWx; an account without a
 * phone is sent back to this fragment as type 3, whose bind check reuses the token, channel and
 * code that loginWithWx stored. State shared between steps lives on the host activity: phone,
 * country, wxToken, wxCode and thirdPartyChannel.
 */
package com.dratavia.taotao.english.login

import android.content.Intent
import android.text.SpannableString
import android.text.SpannedString
import com.orhanobut.logger.Logger
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jakewharton.rxbinding2.widget.RxTextView
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.CodeResult
import com.dratavia.taotao.english.bean.LoginWxResult
import com.dratavia.taotao.english.bean.User
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.getRequestErrorMessage
import com.dratavia.taotao.english.extensions.handleFragmentApiError
import com.dratavia.taotao.english.extensions.setInvisible
import com.dratavia.taotao.english.extensions.setTextAndCursorToEnd
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.extensions.subscribeWithErrorHandling
import com.dratavia.taotao.english.utils.NetworkUtils
import com.dratavia.taotao.english.utils.PrefsHelper
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.stat.StatService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_login_verify.*
import java.util.concurrent.TimeUnit

class LoginVerifyFragment : BaseFragment<Action2, LoginActivity>() {

    /**
     * Holds whatever getWxAccessToken emitted, from the flatMap that receives it until the filter
     * that copies it to the activity as wxToken for an account without a phone.
     */
    private var pendingCredential: Any? = null

    override fun loadData() {
        mActivity?.setTreatyLinks(loginverify_treaty)
        loginverify_edit.requestFocus()

        // Prefills the field from the number kept on the activity, which the password link below
        // also sets. An empty number is skipped.
        mActivity?.phone?.let {
            if (it.isNotEmpty()) loginverify_edit.setTextAndCursorToEnd(mActivity?.phone!!)
        }

        // RxBinding emits the current text and checked state on subscription, so combineLatest
        // fires at once and the button starts out in the right enabled state.
        val phoneChanges = RxTextView.textChanges(loginverify_edit)
        val agreementChanges = RxCompoundButton.checkedChanges(loginverify_checkbox)

        // The button is enabled only for a valid phone number with the agreement checked
        val combiner = BiFunction<CharSequence, Boolean, Boolean> { text, checked ->
            if (loginverify_edit.length() > 0) loginverify_delete.show() else loginverify_delete.setInvisible()
            // For "+86" only the length is checked: an 11-character entry such as "13800000000"
            // passes, and 10 characters fail. Other codes use the activity's matchesPhone on the
            // trimmed text, and a null activity counts as invalid.
            val phoneValid = if (loginverify_countrycode?.text?.toString() == "+86") text.length == 11
            else mActivity != null && mActivity!!.matchesPhone(loginverify_edit.text.trim().toString())
            phoneValid && checked
        }

        // combineLatest emits only after both sources have emitted once. Each new text or checkbox
        // value runs the combiner again, and the combiner also shows or hides the delete button.
        Observable.combineLatest(phoneChanges, agreementChanges, combiner)
                .subscribe {
                    loginverify_btn.isEnabled = it
                }.addToDisposeBag(disposables)


        loginverify_country.text = mActivity?.countryName
        loginverify_countrycode.text = mActivity?.countryCode

        loginverify_btn.setOnClickListener {

            // The click is refused only when every availability entry is false. An empty
            // collection also refuses it, because all() is true on an empty collection.
            if (NetworkUtils.getNetworkAvailability(context!!).all { it.not() }) {
                showToast(resources.getString(R.string.net_error))
                return@setOnClickListener
            }

            if (loginverify_edit.text.isEmpty()) {
                showToast("请检查手机号")
                return@setOnClickListener
            }

            // The click path runs matchesPhone even for "+86", where the combiner only counted
            // characters, so a number can enable the button and still be refused here.
            if (mActivity != null && mActivity!!.matchesPhone(loginverify_edit.text.toString().trim()).not()) {
                showToast("请检查手机号")
                return@setOnClickListener
            }
            // The button is disabled before the request so repeated taps don't send several codes.
            // Each sendVerifyCode branch enables it again on a response or an error.
            loginverify_btn.isEnabled = false
            var phone = loginverify_edit.text.toString().trim()
            // The plus sign is stripped, so "+86" is sent as "86".
            val country = loginverify_countrycode.text.toString().replace("+", "")
            sendVerifyCode(phone, country)
        }
        loginverify_delete.setOnClickListener {
            loginverify_edit.setText(null)
        }
        loginverify_countrycode.setOnClickListener {
            val page = if (AppConfig.isPad) "login_pad" else "login_phone"

            StatService.trackCustomKVEvent(App.getInstance(), page, mapOf("login_phone_country" to "login_phone_country").toProperties())
            // The callback refreshes both labels from the activity once CountryFragment reports a
            // choice.
            mActivity?.showFragment(CountryFragment::class.java.simpleName, type = 0, callback = {
                loginverify_country.text = mActivity?.countryName
                loginverify_countrycode.text = mActivity?.countryCode
            })
        }
        login_to_password_tv.setOnClickListener {
            // The typed number is saved so the next screen, and this one when shown again, can
            // prefill it.
            mActivity?.phone = loginverify_edit.text.trim().toString()
            mActivity?.let {
                // Type 5 (registration) opens the password screen only when the saved login_type
                // is "psw", and otherwise this verify screen. Any other type, or null arguments,
                // opens the password screen.
                var type = arguments?.getInt("type")
                it.showFragment(when (type) {
                    5 -> if (PrefsHelper.getString("login_type") == "psw") "LoginPasswordFragment" else "LoginVerifyFragment"
                    else -> "LoginPasswordFragment"
                }, type = 0)
            }
        }
        loginverify_wechat.setOnClickListener {
            // With the WeChat app, its auth answer comes back as actionWechatReturn
            // (dispatchIntent); without it, the QR-code login.
            if (AppConfig.wxApi?.isWXAppInstalled == true) {
                // The snsapi_userinfo scope asks WeChat for authorisation to read user info. The
                // answer returns through dispatchIntent.
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                AppConfig.wxApi?.sendReq(req)
            } else {
                mActivity?.showFragment(WechatFragment::class.java.simpleName, type = 0)
            }
        }
        // Bundle.getInt returns 0 for a missing "type", so such arguments give the type 0 layout.
        // With null arguments the layout keeps its defaults.
        arguments?.let {
            val type = it.getInt("type")
            setupTitleForType(type)
        }

    }

    /**
     * Any intent action other than actionWechatReturn is ignored. The code arrives in the
     * "wx_code" extra.
     */
    override fun dispatchIntent(intent: Intent?) {
        if (intent?.action == AppConfig.actionWechatReturn) {
            val code = intent.getStringExtra("wx_code")
            loginWithWx(code)
        }
    }

    /**
     * The WeChat code is kept as wxCode because the type 3 check request sends it again later.
     */
    private fun loginWithWx(code: String) {
        mActivity?.wxCode = code

        // The token and login requests run on io. The filter runs on the main thread because it
        // shows toasts and opens fragments. getUser_v3 goes back to io, and the result is
        // delivered on the main thread after a one-second delay. When the filter returns false,
        // the stream completes empty and neither the user request nor the success handler runs.
        AppConfig.wxWebApi.getWxAccessToken(code)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap { token ->
                    pendingCredential = token
                    // pendingCredential is set before loginWx so the filter below can still reach
                    // the token once only the login result is passed along.
                    AppConfig.api.loginWx(token, code)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .filter { wx ->
                    if (wx.code == 200) {
                        val page = if (AppConfig.isPad) "login_pad" else "login_phone"
                        StatService.trackCustomKVEvent(App.getInstance(), page, mapOf("login_wechat_btn" to "login_wechat_btn").toProperties())
                        // Only an account that already has a phone continues to the user request.
                        // The token and drataviaId are stored before that request is made.
                        if (wx.data.hasPhoneNum) {
                            AppConfig.token = wx.data.token
                            // putaoid is stored as a string in AppConfig.drataviaId.
                            AppConfig.drataviaId = wx.data.putaoid.toString()
                            true
                        } else {
                            // With no phone on the account, this switches to the bind-phone flow
                            // (type 3, channel 1) and passes on the pending token. This stream then
                            // ends here.
                            mActivity?.thirdPartyChannel = 1
                            mActivity?.wxToken = pendingCredential
                            // This opens this same fragment class by name with type 3, so
                            // setupTitleForType(3) shows the bind texts and a button tap runs the
                            // check branch of sendVerifyCode.
                            mActivity?.showFragment("LoginVerifyFragment", type = 3)
                            false
                        }
                    } else {
                        // A non-200 answer shows the server message and stops the chain with no
                        // user request.
                        showToast(wx.msg)
                        false
                    }
                }
                .observeOn(Schedulers.io())
                .flatMap(WxLoginUserMapper)
                .delay(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    Logger.d(AppConfig.gson.toJson(user))
                    // The lambda passed here shows a toast and hands the user to the activity's
                    // handleLoginResult with true.
                    handleFragmentApiError(user.code, null, "登录失败，请重试", {
                        showToast("微信已登录")
                        mActivity?.handleLoginResult(user, true)
                    }, null)
                }, {
                    // Errors from any step end here: the token fetch, loginWx or getUser_v3.
                    it.printStackTrace()
                    showToast(it.getRequestErrorMessage())
                }).addToDisposeBag(disposables)
    }

    /**
     * Lets only true values through. After the check map in the type 3 branch, a failed check
     * stops the chain before any code is requested.
     */
    private object TruthyFilter : Predicate<Boolean> {
        override fun test(t: Boolean): Boolean {
            return t
        }
    }

    /**
     * Ignores the incoming boolean. It keeps the phone and country so the code request can be made
     * after the bind check passes.
     */
    private class SendCodeRequestMapper(private val phoneValue: String, private val countryValue: String) : Function<Boolean, Observable<CodeResult>> {
        override fun apply(t: Boolean): Observable<CodeResult> {
            return AppConfig.api.requestMessageCode(phoneValue, countryValue)
        }
    }

    /**
     * Logs a failed code request at info level with the throwable's message. Only the type 0 error
     * handler uses it.
     */
    private object SendCodeErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logError(t)
        }

        private fun logError(e: Throwable) {
            Logger.i("验证码获取失败：${e.message}")
        }
    }

    /**
     * Ignores the LoginWxResult and requests the user. It is reached only after the filter has
     * stored the token and drataviaId in AppConfig.
     */
    private object WxLoginUserMapper : Function<LoginWxResult, Observable<User>> {
        override fun apply(t: LoginWxResult): Observable<User> {
            return AppConfig.api.getUser_v3()
        }
    }

    /**
     * Left empty; all view setup happens in loadData.
     */
    override fun initView() {

    }

    /**
     * No presenter is created. This fragment calls AppConfig.api directly.
     */
    override fun createPresenter(): Action2? {
        return null
    }


    /**
     * Reads the type from arguments again and picks the request and the VerifyFragment type from
     * it. Type 3 runs a bind check before the code request, and types 0, 5, 9 and 13 request the
     * code directly. Any other type, or null arguments, sends nothing, and the button stays
     * disabled.
     */
    private fun sendVerifyCode(phone:String,country:String) {

        when (arguments?.getInt("type")) {
            // Type 0 is phone login. It uses a plain subscribe with its own error handler instead
            // of subscribeWithErrorHandling.
            0 -> {
                val page = if (AppConfig.isPad) "login_pad" else "login_phone"

                StatService.trackCustomKVEvent(App.getInstance(), page, mapOf("login_phone_code" to "login_phone_code").toProperties())
                AppConfig.api.requestMessageCode(phone, country)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The button is enabled again first, so every response outcome
                            // re-enables it.
                            loginverify_btn.isEnabled = true
                            Logger.d(AppConfig.gson.toJson(it))
                            if (it.code != 200) {
                                showToast(it.msg)
                            } else {
                                handleFragmentApiError(it.code, "验证码已发送", null, {
                                    // The number is read from the field when the response arrives
                                    // and is stored for VerifyFragment.
                                    mActivity?.phone = loginverify_edit.text.toString().trim()
                                    mActivity?.showFragment("VerifyFragment", type = 0)
                                })
                            }
                        }, {
                            SendCodeErrorLogger.accept(it)
                            loginverify_btn.isEnabled = true
                            showToast(resources.getString(R.string.net_error))
                        })
                        .addToDisposeBag(disposables)
            }
            3 -> {
                val page = if (AppConfig.isPad) "login_pad" else "login_phone"

                StatService.trackCustomKVEvent(App.getInstance(), page, mapOf("login_wechat_bind_code" to "login_wechat_bind_code").toProperties())
                // Binding first runs check with the WeChat token, channel and code saved by
                // loginWithWx. A null wxCode is sent as the text "null", and a missing activity
                // sends channel 0.
                AppConfig.api.checkPhone(
                        mActivity?.wxToken!!,
                        phone,
                        country,
                        mActivity?.thirdPartyChannel ?: 0,
                        mActivity?.wxCode.toString()
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map {
                            Logger.d(AppConfig.gson.toJson(it))
                            if (it.code != 200) {
                                showToast(it.msg)
                                loginverify_btn.isEnabled = true
                                false
                            } else {
                                mActivity?.reportChannel()
                                // The phone is saved to preferences before the code is requested,
                                // so it stays saved even if that request later fails.
                                PrefsHelper.putString("phone", phone)
                                true
                            }
                        }
                        .filter(TruthyFilter)
                        .observeOn(Schedulers.io())
                        .flatMap(SendCodeRequestMapper(phone, country))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, {
                            Logger.d(AppConfig.gson.toJson(it))
                            loginverify_btn.isEnabled = true
                            if (it.code == 200) {
                                showToast("验证码已发送")
                                mActivity?.phone = loginverify_edit.text.toString().trim()
                                mActivity?.showFragment("VerifyFragment", type = 3)
                            } else {
                                showToast(it.msg)
                            }
                        }, { loginverify_btn.isEnabled = true })
            }
            // Type 5 is registration. It follows the type 0 success path but uses
            // subscribeWithErrorHandling and opens VerifyFragment as type 5.
            5 -> {
                val page = if (AppConfig.isPad) "login_pad" else "login_phone"

                StatService.trackCustomKVEvent(App.getInstance(), page, mapOf("register_phone_code" to "register_phone_code").toProperties())
                AppConfig.api.requestMessageCode(phone, country)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, {
                            loginverify_btn.isEnabled = true
                            if (it.code == 200) {
                                showToast("验证码已发送")
                                mActivity?.phone = loginverify_edit.text.toString().trim()
                                mActivity?.showFragment("VerifyFragment", type = 5)
                            } else {
                                showToast(it.msg)
                            }
                        }, { loginverify_btn.isEnabled = true })
            }

            9 -> {
                val page = if (AppConfig.isPad) "login_pad" else "login_phone"

                StatService.trackCustomKVEvent(App.getInstance(), page, mapOf("find_phone_code" to "find_phone_code").toProperties())
                AppConfig.api.requestMessageCode(phone, country)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, {
                            loginverify_btn.isEnabled = true
                            Logger.d(AppConfig.gson.toJson(it))
                            if (it.code == 200) {
                                showToast("验证码已发送")
                                mActivity?.phone = loginverify_edit.text.toString().trim()
                                mActivity?.showFragment("VerifyFragment", type = 9)
                            } else {
                                // Unlike the other branches, type 9 shows a toast only when the
                                // message is neither null nor empty.
                                if (it.msg != null && it.msg != "") showToast(it.msg!!)
                            }
                        }, { loginverify_btn.isEnabled = true })
            }
            13 -> {
                // Type 13 is always tracked under the "first_gift" page, whether or not the device
                // is a pad.
                StatService.trackCustomKVEvent(App.getInstance(), "first_gift", mapOf("activity_send_code" to "activity_send_code").toProperties())
                AppConfig.api.requestMessageCode(phone, country)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, {
                            loginverify_btn.isEnabled = true
                            if (it.code == 200) {
                                showToast("验证码已发送")
                                mActivity?.phone = loginverify_edit.text.toString().trim()
                                mActivity?.showFragment("VerifyFragment", type = 13)
                            } else {
                                showToast(it.msg)
                            }
                        }, { loginverify_btn.isEnabled = true })
            }

        }
    }

    /**
     * Each change of visibility writes the activity's phone into the field, including an empty
     * value. The ?. on the view lets this run before the layout exists, in which case it does
     * nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        mActivity?.phone?.let {
            loginverify_edit?.setText(it)
            loginverify_edit?.setTextAndCursorToEnd(it)
        }
    }

    /**
     * Called from loadData with the argument type. The cases match those in sendVerifyCode, and
     * any other type leaves the layout unchanged.
     */
    fun setupTitleForType(type: Int) {
        when (type) {
            0 -> {
                // Type 0 leaves login_title as it is and shows the WeChat button. No other case
                // shows that button.
                login_to_password_tv.text = "密码登录"
                loginverify_btn.text = "获取验证码"
                loginverify_edit.hint = SpannedString(SpannableString("未注册手机将自动创建帐号"))
                loginverify_treaty_ll.show()
                loginverify_wechat.show()
                if (!AppConfig.isPad) loginverify_inputnum.show()
            }
            3 -> {
                login_title.text = "首次登录绑定手机"
                login_title_des.text = "绑定手机，记录宝宝成长轨迹！"
                loginverify_btn.text = "获取验证码"
                loginverify_edit.hint = SpannedString(SpannableString("请输入手机号"))
                loginverify_treaty_ll.show()
                // On pads inputnum is never changed. On phones, types 3, 5 and 9 hide it and types
                // 0 and 13 show it.
                if (!AppConfig.isPad) loginverify_inputnum.setInvisible()
            }
            5 -> {
                login_title.text = "快速注册"
                login_title_des.text = "绑定手机，记录宝宝成长轨迹！"
                login_to_password_tv.text = "已有帐号"
                loginverify_btn.text = "获取验证码"
                loginverify_edit.hint = SpannedString(SpannableString("请输入手机号"))
                loginverify_treaty_ll.show()
                if (!AppConfig.isPad) loginverify_inputnum.setInvisible()
            }
            9 -> {
                login_title.text = "找回密码"
                loginverify_btn.text = "确定"
                loginverify_edit.hint = SpannedString(SpannableString("请输入手机号"))
                // Type 9 (password recovery) is the only case that hides the agreement row.
                loginverify_treaty_ll.setInvisible()
                if (!AppConfig.isPad) loginverify_inputnum.setInvisible()
            }
            13 -> {
                login_title.text = "还差一步"
                login_title_des.text = "绑定手机，记录宝宝成长轨迹！"
                loginverify_btn.text = "获取验证码"
                loginverify_edit.hint = SpannedString(SpannableString("请输入手机号"))
                loginverify_treaty_ll.show()
                if (!AppConfig.isPad) loginverify_inputnum.show()
            }
        }
    }

}

/** The host activity, as BaseFragment.getHostActivity() gives it. */
private val LoginVerifyFragment.mActivity: LoginActivity? get() = getHostActivity()
