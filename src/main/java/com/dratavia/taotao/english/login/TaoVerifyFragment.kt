/*
 * Handles the verification-code step of the login screens and picks each flow from the "type" int
 * argument. initView starts a 60-second resend countdown, wires the resend link, the code entry
 * and the password-login link, and sets titles for each type. requestVerifyCode asks the server
 * for a new code and restarts the countdown when it succeeds. submitVerifyCode sends the typed
 * code to an endpoint chosen by type and maps the reply to a flag that gates a follow-up request.
 * Passing replies store the token and id in AppConfig and the phone in PrefsHelper, and the phone,
 * country code and other inputs come from the host LoginActivity.
 */
package com.dratavia.taotao.english.login

import android.widget.TextView

import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.*
import com.dratavia.taotao.english.extensions.handleFragmentApiError as checkResultCode
import com.dratavia.taotao.english.extensions.setInvisible
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showToast as toast
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.NetworkUtils
import com.tencent.stat.StatService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Properties
import java.util.concurrent.TimeUnit

import me.leefeng.libverify.VerificationView

/**
 * 验证码页面
 *
 * 参数：
 * type: int
 *     0：登录
 *     3：首次登录绑定手机
 *     5：注册
 *     9：找回密码
 *     13：还差一步（绑定手机）
 */
class TaoVerifyFragment : BaseFragment<Action2, LoginActivity>() {

    /**
     * Holds the current countdown subscription. startCountdown disposes it before starting a new
     * timer and onDestroyView disposes it too, so at most one timer ticks and none outlives the
     * view.
     */
    private var countdownDisposable: Disposable? = null

    /**
     * Left empty, because every request on this screen starts from a listener set in initView.
     */
    override fun loadData() {
    }

    override fun initView() {
        // The countdown starts as soon as the view is set up, so the resend link stays invisible
        // until the timer's last tick, about 59 seconds later.
        startCountdown()
        // verify_resend2 only becomes visible on the countdown's last tick. A click asks for a new
        // code, and the countdown restarts only if that request returns a passing code.
        requireView().findViewById<TextView>(R.id.verify_resend2).setOnClickListener { //再次发送验证码
            requestVerifyCode()
        }
        // The listener receives the entered code and a flag. On true the code goes straight to
        // submitVerifyCode; on false the error label, which a 401 reply may have filled, is
        // hidden.
        requireView().findViewById<VerificationView>(R.id.verify_edit).setListener { code, success ->
            if (success) { //校验验证码
                submitVerifyCode(code)
            } else {
                view?.findViewById<TextView>(R.id.verify_errorcode)?.hide()
            }
        }

        // For every type but 5 this label's text is set to empty below, while this click listener
        // stays attached.
        requireView().findViewById<TextView>(R.id.login_right_tv).setOnClickListener {
            mActivity?.hideKeyboard()
            // The keyboard is hidden first, then showFragment gets the name
            // "LoginPasswordFragment" and 0.
            mActivity?.showFragment("LoginPasswordFragment", 0) //密码登录
        }

        // The result is null when the fragment has no arguments, so no branch runs and the
        // layout's own texts stay. With arguments but no "type" key, Bundle.getInt returns 0 and
        // the login branch runs.
        when (arguments?.getInt("type")) {
            0 -> {
                // Each branch sets the title, subtitle and right-link texts; types 3, 5 and 13
                // share the same subtitle.
                requireView().findViewById<TextView>(R.id.login_title).text = "登录"
                requireView().findViewById<TextView>(R.id.login_title_des).text=""
                requireView().findViewById<TextView>(R.id.login_right_tv).text=""
            }
            3 -> {
                requireView().findViewById<TextView>(R.id.login_title).text = "首次登录绑定手机"
                requireView().findViewById<TextView>(R.id.login_title_des).text="绑定手机，记录宝宝成长轨迹！"
                requireView().findViewById<TextView>(R.id.login_right_tv).text=""
            }
            5 -> { //注册
                requireView().findViewById<TextView>(R.id.login_title).text = "快速注册"
                requireView().findViewById<TextView>(R.id.login_title_des).text="绑定手机，记录宝宝成长轨迹！"
                // Only registration gives the right link a label, which leads to password login.
                requireView().findViewById<TextView>(R.id.login_right_tv).text="已有帐号"
            }
            9 -> {
                requireView().findViewById<TextView>(R.id.login_title).text = "找回密码"
                requireView().findViewById<TextView>(R.id.login_title_des).text=""
                requireView().findViewById<TextView>(R.id.login_right_tv).text=""
            }
            13 -> {
                requireView().findViewById<TextView>(R.id.login_title).text = "还差一步"
                requireView().findViewById<TextView>(R.id.login_title_des).text="绑定手机，记录宝宝成长轨迹！"
                requireView().findViewById<TextView>(R.id.login_right_tv).text=""
            }
        }
    }

    /**
     * No presenter is created; all requests go straight to AppConfig.api.
     */
    override fun createPresenter(): Action2? {
        return null
    }


    private fun startCountdown() {
        // Disposing first means a restart after a resend drops the old timer, so two timers never
        // write to the same label.
        countdownDisposable?.dispose()
        // Resets to the counting state: the countdown label is shown, and the resend link and
        // error label are made invisible.
        requireView().findViewById<TextView>(R.id.verify_resend1).show()
        requireView().findViewById<TextView>(R.id.verify_resend2).setInvisible()
        view?.findViewById<TextView>(R.id.verify_errorcode)?.setInvisible()
        // mActivity?.phone.toString() gives the text "null" when the activity or its phone is
        // null, and that text would appear here. The same expression feeds every request below.
        requireView().findViewById<TextView>(R.id.verify_phone).text = "已发送至" + mActivity?.phone.toString()
        requireView().findViewById<TextView>(R.id.verify_phone).show()

        // 60 秒倒计时，结束后显示重新发送
        countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(60)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { count ->
                    val textView = view?.findViewById<TextView>(R.id.verify_resend1)
                    // textView is null once the view is gone, so the text update is skipped. The
                    // requireView calls below rely instead on onDestroyView having disposed the
                    // timer first.
                    textView?.let {
                        // interval(0, 1, SECONDS).take(60) emits 0 at once and then 1 to 59 a
                        // second apart. Count 0 shows "59s", count 10 shows "49s" and count 59
                        // shows "0s".
                        textView.text = String.format(resources.getString(R.string.login_verify_countDown), "${59 - count}s")
                    }
                    requireView().findViewById<TextView>(R.id.verify_resend1).show()

                    // 59 is the last value take(60) lets through, so the swap to the resend link
                    // happens exactly once per timer.
                    if (count == 59L) {
                        requireView().apply {
                            findViewById<TextView>(R.id.verify_resend1).setInvisible()
                            findViewById<TextView>(R.id.verify_resend2).show()

                        }
                    }
                }
    }

    /**
     * 发送验证码，按 type 区分流程
     */
    private fun requestVerifyCode() {
        // Uses the same type switch as initView, and a null arguments bundle sends nothing. Each
        // branch logs a StatService event and then requests a code for the activity's phone, with
        // "+" removed from the country code, so "+1" becomes "1".
        when (arguments?.getInt("type")) {
            0 -> {
                // The event id depends on AppConfig.isPad, and the property uses the same string
                // as both key and value.
                StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                    setProperty("login_phone_code", "login_phone_code")
                })

                // The reply is handled on the main thread so the views can be changed, and the
                // subscription is registered with disposables.
                AppConfig.api.requestMessageCode(mActivity?.phone.toString(), mActivity?.countryCode.toString().replace("+", ""))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, {
                            Logger.d(AppConfig.gson.toJson(it))
                            // Only code 200 restarts the countdown. Any other code leaves the
                            // resend link visible, so the user can press it again.
                            if (it.code == 200) {
                                startCountdown() //开始倒计时
                                requireView().findViewById<TextView>(R.id.verify_resend1).show()
                                requireView().findViewById<TextView>(R.id.verify_resend2).setInvisible()
                                view?.findViewById<TextView>(R.id.verify_errorcode)?.setInvisible()
                            } else {
                                // A null or empty msg shows no toast, so such a failure gives no
                                // visible feedback.
                                if (it.msg != null && it.msg != "") {
                                    toast(it.msg!!)
                                }
                            }

                        }, NoOpCallbackLoginCode)
            }
            3 -> {
                // This is the same event id choice as type 0, with its own property.
                StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                    setProperty("login_wechat_bind_code", "login_wechat_bind_code")
                })

                // Type 3 must pass checkPhone first. mActivity and its thirdPartyChannel must
                // be non-null here, or !! throws before the request is built.
                AppConfig.api
                        .checkPhone(mActivity?.wxToken!!, mActivity?.phone.toString(), mActivity?.countryCode.toString().replace("+", ""), mActivity?.thirdPartyChannel!!, mActivity?.wxCode.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map { resultCode ->
                            Logger.d(AppConfig.gson.toJson(resultCode))
                            // A non-200 result maps to false. The filter below then drops it, so
                            // requestMessageCode is never called and the countdown keeps running.
                            if (resultCode.code != 200) {
                                // msg is passed to toast as it is, and the false returned next is
                                // what stops the chain at the filter.
                                toast(resultCode.msg)
                                false
                            } else {
                                // reportChannel and the phone save run when checkPhone succeeds,
                                // before the code has actually been sent.
                                mActivity?.reportChannel()
                                PrefsHelper.putString("phone", mActivity?.phone.toString())
                                true
                            }
                        }
                        .filter(BooleanPassFilterCheck)
                        .observeOn(Schedulers.io())
                        .flatMap {
                            // Runs on the io scheduler after the switch above. The phone is
                            // trimmed here, unlike in the other branches.
                            return@flatMap AppConfig.api.requestMessageCode(mActivity?.phone.toString().trim(), mActivity?.countryCode.toString().replace("+", ""))
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, {
                            Logger.d(AppConfig.gson.toJson(it))
                            // Here 202 counts as success as well as 200; the other branches accept
                            // 200 only.
                            if (it.code == 200 || it.code == 202) {
                                startCountdown() //开始倒计时
                                requireView().findViewById<TextView>(R.id.verify_resend1).show()
                                requireView().findViewById<TextView>(R.id.verify_resend2).setInvisible()
                                view?.findViewById<TextView>(R.id.verify_errorcode)?.setInvisible()
                            } else {
                                // msg.toString() shows the text "null" when msg is null.
                                toast(it.msg.toString())
                            }
                        }, NoOpCallbackCheck)
            }
            // Registration and type 13 send the same request; only the StatService event differs.
            5, 13 -> {
                // Reads the type from arguments again, only to pick the event.
                if (arguments?.getInt("type") == 5) {
                    StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                        setProperty("register_phone_code", "register_phone_code")
                    })
                } else {
                    // Type 13 logs under "first_gift" on every device, without the isPad choice.
                    StatService.trackCustomKVEvent(App.getInstance(), "first_gift", Properties().apply {
                        setProperty("activity_send_code", "activity_send_code")
                    })
                }

                AppConfig.api.requestMessageCode(mActivity?.phone.toString(), mActivity?.countryCode.toString().replace("+", ""))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, {
                            Logger.d(AppConfig.gson.toJson(it))
                            if (it.code == 200) {
                                startCountdown() //开始倒计时
                                requireView().findViewById<TextView>(R.id.verify_resend1).show()
                                requireView().findViewById<TextView>(R.id.verify_resend2).setInvisible()
                                view?.findViewById<TextView>(R.id.verify_errorcode)?.setInvisible()
                            } else {
                                // Any code other than 200 is toasted, as the text "null" when msg
                                // is null.
                                toast(it.msg.toString())
                            }
                        })
            }
            // Password recovery requests a code the same way as type 0, with the same 200 check
            // and the same rule for empty messages.
            9 -> {
                StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                    setProperty("find_phone_code", "find_phone_code")
                })

                // The result goes through subscribeWithErrorHandling without the trailing callback
                // argument, like types 5 and 13.
                AppConfig.api.requestMessageCode(mActivity?.phone.toString(), mActivity?.countryCode.toString().replace("+", ""))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, {
                            Logger.d(AppConfig.gson.toJson(it))
                            if (it.code == 200) {
                                startCountdown() //开始倒计时
                                requireView().findViewById<TextView>(R.id.verify_resend1).show()
                                requireView().findViewById<TextView>(R.id.verify_resend2).setInvisible()
                                view?.findViewById<TextView>(R.id.verify_errorcode)?.setInvisible()
                            } else {
                                if (it.msg != null && it.msg != "") {
                                    toast(it.msg!!)
                                }
                            }
                        })

            }
        }

    }

    /**
     * 校验验证码，按 type 区分流程
     */
    private fun submitVerifyCode(code: String) {
        // Each branch sends the typed code and, in a map on the main thread, turns the reply into
        // a flag. The Boolean filter drops false, so only true reaches the next request.
        when (arguments?.getInt("type")) {
            0 -> {
                // Login sends the phone, the stripped country code and the typed code in one
                // request.
                AppConfig.api.requestLoginMessageCode(mActivity?.phone.toString(), mActivity?.countryCode.toString().replace("+", ""), code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map { result ->
                            var passed = false
                            // 200 either logs in or continues to a password screen, 401 shows msg
                            // under the code entry, and any other code toasts msg. Only a 200
                            // reply for an existing account can set passed to true.
                            when (result.code) {
                                200 -> {
                                    // reportChannel runs for every 200 reply here, before the
                                    // account check.
                                    mActivity?.reportChannel()

                                    StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                                        setProperty("login_code_cross", "login_code_cross")
                                    })

                                    // For an existing account, passed is whatever checkResultCode
                                    // returns for code 200. Its lambda saves the login type,
                                    // phone, token and id.
                                    if (result.data.exist) {
                                        passed = checkResultCode(result.code, null, "用户名或密码错误", {
                                            PrefsHelper.putString("login_type", "verify")
                                            PrefsHelper.putString("phone", mActivity?.phone.toString())
                                            AppConfig.token = result.data.token
                                            AppConfig.drataviaId = result.data.putaoid.toString()
                                        }, null)
                                    } else {
                                        // A new account gets the same saves plus verifyCode and
                                        // then moves to TaoSetPasswordFragment. passed stays
                                        // false, so getUser_v3 is not called.
                                        PrefsHelper.putString("login_type", "verify")
                                        PrefsHelper.putString("phone", mActivity?.phone.toString())
                                        AppConfig.token = result.data.token
                                        AppConfig.drataviaId = result.data.putaoid.toString()
                                        mActivity?.verifyCode = code
                                        mActivity?.hideKeyboard()
                                        mActivity?.showFragment(TaoSetPasswordFragment::class.java.simpleName, 0)
                                    }
                                }
                                401 -> {
                                    // A 401 reply leaves passed false and shows msg in the error
                                    // label that the code listener hides again.
                                    view?.findViewById<TextView>(R.id.verify_errorcode)?.text = result.msg
                                    view?.findViewById<TextView>(R.id.verify_errorcode)?.show()
                                }
                                else -> {
                                    toast(result.msg)
                                }
                            }
                            // The flag is the map's result; false ends this chain before the user
                            // fetch.
                            passed
                        }
                        .filter(BooleanPassFilterLogin)
                        .observeOn(Schedulers.io())
                        .flatMap(FetchUserAfterLogin)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, { user ->
                            checkResultCode(user.code, null, "登录失败，请重试", {
                                // Reached only after getUser returns. The user passes to
                                // handleLoginResult with true.
                                mActivity?.let { activity ->
                                    activity.handleLoginResult(user, true)
                                } //获取当前用户信息跳转到首页
                            }, null)
                        }, NoOpCallbackLogin)
            }
            // registerThird needs a non-null countryCode and thirdPartyChannel; `!!` throws before
            // any request if either is missing.
            3 -> {
                // Binding sends the stored token and code values together with the phone and the
                // typed code.
                AppConfig.api
                        .registerThird(
                                mActivity?.wxToken!!,
                                mActivity?.wxCode.toString(),
                                mActivity?.phone.toString(),
                                mActivity?.countryCode!!.replace("+", ""),
                                mActivity?.thirdPartyChannel!!,
                                code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map { resultCode ->
                            var passed = false
                            // Unlike login, an existing account sets passed true directly, without
                            // checkResultCode, and writes no "login_type". There is no 401 branch,
                            // so a 401 reply is only toasted.
                            when (resultCode.code) {
                                200 -> {
                                    StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                                        setProperty("login_wechat_bind_sucess", "login_wechat_bind_sucess")
                                    })

                                    // exist decides between finishing the bind with a user fetch
                                    // and sending a new account to TaoSetPasswordFragment.
                                    if (resultCode.data.exist) {
                                        // Here reportChannel runs only for an existing account.
                                        mActivity?.reportChannel()
                                        PrefsHelper.putString("phone", mActivity?.phone.toString())
                                        AppConfig.token = resultCode.data.token
                                        AppConfig.drataviaId = resultCode.data.putaoid.toString()
                                        passed = true
                                    } else {
                                        // For a new account the phone, verifyCode, token and id
                                        // are saved before the password screen opens, and passed
                                        // stays false.
                                        PrefsHelper.putString("phone", mActivity?.phone.toString())

                                        mActivity?.verifyCode = code
                                        AppConfig.token = resultCode.data.token
                                        AppConfig.drataviaId = resultCode.data.putaoid.toString()
                                        mActivity?.hideKeyboard()
                                        mActivity?.showFragment(TaoSetPasswordFragment::class.java.simpleName, 0)
                                    }
                                }
                                else -> {
                                    toast(resultCode.msg)
                                }
                            }
                            passed
                        }
                        .filter(BooleanPassFilterBind)
                        .observeOn(Schedulers.io())
                        .flatMap(FetchUserAfterBind)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, { user ->
                            checkResultCode(user.code, null, "登录失败，请重试", {
                                // The user fetched by getUser_v3 goes to handleLoginResult with
                                // true, as in login.
                                mActivity?.let { activity ->
                                    activity.handleLoginResult(user, true)
                                } //获取当前用户信息跳转到首页
                            }, null)
                        }, NoOpCallbackBind)
            }
            // Registration uses the same loginMessageCode request as login. Unlike type 0,
            // reportChannel runs before the exist check.
            5 -> {

                // Sends the same request with the same arguments as type 0 login.
                AppConfig.api.requestLoginMessageCode(mActivity?.phone.toString(), mActivity?.countryCode.toString().replace("+", ""), code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map { result ->
                            var passed = false
                            when (result.code) {
                                200 -> {
                                    // This event fires for every 200 reply, before reportChannel.
                                    StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                                        setProperty("register_phone_cross", "register_phone_cross")
                                    })

                                    mActivity?.reportChannel()

                                    // The two outcomes match type 0: an existing account continues
                                    // to the user fetch, and a new account opens
                                    // TaoSetPasswordFragment with passed still false.
                                    if (result.data.exist) {
                                        passed = checkResultCode(result.code, null, "用户名或密码错误", {
                                            PrefsHelper.putString("login_type", "verify")
                                            PrefsHelper.putString("phone", mActivity?.phone.toString())
                                            AppConfig.token = result.data.token
                                            AppConfig.drataviaId = result.data.putaoid.toString()
                                        }, null)
                                    } else {
                                        PrefsHelper.putString("login_type", "verify")
                                        PrefsHelper.putString("phone", mActivity?.phone.toString())
                                        AppConfig.token = result.data.token
                                        AppConfig.drataviaId = result.data.putaoid.toString()
                                        mActivity?.verifyCode = code
                                        mActivity?.hideKeyboard()
                                        mActivity?.showFragment(TaoSetPasswordFragment::class.java.simpleName, 0)
                                    }
                                }
                                401 -> {
                                    // A 401 reply keeps passed false and shows msg in the error
                                    // label.
                                    view?.findViewById<TextView>(R.id.verify_errorcode)?.text = result.msg
                                    view?.findViewById<TextView>(R.id.verify_errorcode)?.show()
                                }
                                else -> {
                                    toast(result.msg)
                                }
                            }
                            passed
                        }
                        .filter(BooleanPassFilterRegister)
                        .observeOn(Schedulers.io())
                        .flatMap(FetchUserAfterRegister)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, { user ->

                            checkResultCode(user.code, null, "登录失败，请重试", {
                                // Only reached when getUser_v3 returned and checkResultCode
                                // accepted its code.
                                mActivity?.let { activity ->
                                    activity.handleLoginResult(user, true)
                                } //获取当前用户信息跳转到首页
                            }, null)
                        }, NoOpCallbackRegister)
            }
            9 -> {

                // A plain subscribe, not subscribeWithErrorHandling. Network errors print and
                // toast "验证失败", and addToDisposeBag(disposables) keeps the subscription.
                AppConfig.api.checkMessageCode(mActivity?.phone.toString(), mActivity?.countryCode.toString().replace("+", ""), code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // For code 200 the typed code is kept in verifyCode and
                            // TaoSetNewPasswordFragment opens. No token or id is saved in this
                            // branch.
                            if (it.code == 200) {

                                StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                                    setProperty("find_phone_cross", "find_phone_cross")
                                })

                                mActivity?.verifyCode = code
                                mActivity?.hideKeyboard()
                                mActivity?.showFragment(TaoSetNewPasswordFragment::class.java.simpleName, 0)
                            } else if (it.code == 401) {
                                view?.findViewById<TextView>(R.id.verify_errorcode)?.text = it.msg
                                view?.findViewById<TextView>(R.id.verify_errorcode)?.show()

                            } else {
                                toast(it.msg)
                            }
                        }, {
                            it.printStackTrace()
                            toast("验证失败")
                        })
                        .addToDisposeBag(disposables)


            }
            13 -> {
                // Sends the same request as type 0, but the follow-up is the gift URL fetch
                // instead of getUser_v3.
                AppConfig.api.requestLoginMessageCode(mActivity?.phone.toString(), mActivity?.countryCode.toString().replace("+", ""), code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map { result ->
                            var passed = true
                            when (result.code) {
                                200 -> {
                                    // reportChannel runs for every 200 reply, before the exist
                                    // check.
                                    mActivity?.reportChannel()

                                    // For an existing account passed follows checkResultCode,
                                    // whose lambda saves the login type, phone, token and id and
                                    // logs "activity_login".
                                    if (result.data.exist) {
                                        passed = checkResultCode(result.code, null, "用户名或密码错误", {
                                            PrefsHelper.putString("login_type", "verify")
                                            PrefsHelper.putString("phone", mActivity?.phone.toString())
                                            // The drataviaId set here is the value the gift URL
                                            // below puts after putaoid=.
                                            AppConfig.token = result.data.token
                                            AppConfig.drataviaId = result.data.putaoid.toString()
                                            StatService.trackCustomKVEvent(App.getInstance(), "first_gift", Properties().apply {
                                                setProperty("activity_login", "activity_login")
                                            })
                                        }, null)
                                    } else {
                                        // A new account gets the same values and verifyCode saved
                                        // and "activity_register" logged. passed stays true, so no
                                        // password screen opens on this path.
                                        PrefsHelper.putString("login_type", "verify")
                                        PrefsHelper.putString("phone", mActivity?.phone.toString())
                                        AppConfig.token = result.data.token
                                        AppConfig.drataviaId = result.data.putaoid.toString()
                                        mActivity?.verifyCode = code
                                        StatService.trackCustomKVEvent(App.getInstance(), "first_gift", Properties().apply {
                                            setProperty("activity_register", "activity_register")
                                        })
                                    }
                                }
                                401 -> {
                                    view?.findViewById<TextView>(R.id.verify_errorcode)?.text = result.msg
                                    view?.findViewById<TextView>(R.id.verify_errorcode)?.show()
                                    passed = false
                                }
                                else -> {
                                    toast(result.msg)
                                    passed = false
                                }
                            }
                            passed
                        }
                        .filter(BooleanPassFilterTrial)
                        .observeOn(Schedulers.io())
                        .flatMap<String> {
                            // The request looks like "<baseUrl>?putaoid=<saved
                            // id>&birthday=<birthday>". drataviaId reads the value saved in the map
                            // step above, so that save must come first.
                            return@flatMap NetworkUtils.fetchUrl("${mActivity?.meetGiftUrl}?putaoid=${AppConfig.drataviaId}&birthday=${mActivity?.birthday}")
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(context, disposables, { response ->
                            Logger.d(response)
                            // A null response does nothing, and a code other than 200 also does
                            // nothing, so handleLoginResult is not called in those cases.
                            if (response != null) {
                                // JsonWrapper parses the raw text. code is read at the top level,
                                // while cid, trialURL and landscape are read inside data.
                                val json = JsonWrapper(response)
                                if (json.getInt("code") == 200) {
                                    // A missing data object and a missing cid both take this
                                    // branch.
                                    if (json.getJsonObject("data")?.getString("cid") == null) {
                                        // 没有 cid 时打开体验页面
                                        // Without a data object there is no page to open.
                                        mActivity?.let { activity ->
                                            json.getJsonObject("data")?.let { data ->
                                                activity.openWebForResult(data.getString("trialURL"),
                                                        isPortrait = !data.getBoolean("landscape"))
                                            }
                                        }
                                    } else {
                                        // cid is read again here; this branch is only reached when
                                        // it was non-null.
                                        val cid = json.getJsonObject("data")?.getString("cid")
                                        // The cid goes to the activity as a ("cid", value) Pair.
                                        mActivity?.sendBroadcastData(Pair("cid", cid))
                                    }
                                    // Both branches end with handleLoginResult with a null user
                                    // and true; this path never calls getUser_v3.
                                    mActivity?.handleLoginResult(null, true)
                                }
                            }
                        }, NoOpCallbackTrial)
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the countdown is disposed here; the request subscriptions were handed to
        // disposables.
        countdownDisposable?.dispose()
    }
}

/** The LoginActivity hosting this screen. */
private val TaoVerifyFragment.mActivity: LoginActivity? get() = getHostActivity()
