/*
 * Runs the SMS code step inside LoginActivity: it shows a 60-second resend countdown, sends a code
 * to the host's phone and submits the typed code, with the flow chosen by the integer "type"
 * argument (0, 3, 5, 9 or 13). loadData starts the countdown, wires the resend button, the code
 * input and the right-hand link, and sets the titles. sendVerifyCode and submitVerifyCode build
 * RxJava chains over AppConfig.api that do network work on the io scheduler and touch views on the
 * main thread. The chains share state through the host (phone, countryCode, wxToken,
 * thirdPartyChannel, verifyCode) and through AppConfig.token and AppConfig.drataviaId, which a
 * submit chain writes before its later steps run. Request subscriptions go into disposables, while
 * the countdown lives in timer and is disposed in onDestroyView.
 */
package com.dratavia.taotao.english.login

import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.handleFragmentApiError
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.openWebForResult
import com.dratavia.taotao.english.extensions.setInvisible
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.extensions.subscribeWithErrorHandling
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.NetworkUtils
import com.dratavia.taotao.english.utils.PrefsHelper
import com.tencent.stat.StatService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_verify.*
import java.util.Properties
import java.util.concurrent.TimeUnit

/**
 * 管理验证码流程（输入手机获取验证码，输入验证码完成对应操作）
 *
 */
class VerifyFragment : BaseFragment<Action2, LoginActivity>() {

    /**
     * The running countdown subscription, or null before the first start. startCountdown disposes
     * the old one before it stores a new one, so two countdowns never write to the same label.
     */
    private var timer: Disposable? = null

    /**
     * The countdown starts on entry, so the resend button stays hidden for the first minute
     * whether or not a send request has run yet.
     */
    override fun loadData() {
        // 开始倒数计时
        startCountdown()
        // 重新点击可获取验证码
        verify_resend2.setOnClickListener {
            // verify_resend2 is visible only after a countdown finishes, so this handler can fire
            // only once the 60 seconds have run out.
            sendVerifyCode()
        }

        // The listener gets the typed value and a success flag. Only a successful entry is
        // submitted; otherwise the error text from an earlier rejected code is hidden.
        verify_edit.setListener { value, success ->
            if (success) {
                submitVerifyCode(value)
            } else {
                // The safe call means a missing error view is ignored rather than throwing.
                verify_errorcode?.hide()
            }
        }

        login_right_tv.setOnClickListener {
            // The host goes back first and then shows the password login screen, passing 0.
            host?.goBack()
            host?.showFragment("LoginPasswordFragment", 0)
        }
        // This is null only when there are no arguments at all, and then no title branch matches.
        // Bundle.getInt returns 0 for a missing key, so arguments without "type" follow the login
        // (0) flow here and in both request methods.
        val type = arguments?.getInt("type")
        when {
            type == 0 -> {
                login_title.text = "登录"
                login_title_des.text = ""
                login_right_tv.text = ""
            }

            // Type 5 is the only type whose right-hand link has text, so only there does the user
            // see the switch to password login.
            type == 5 -> {
                login_title.text = "快速注册"
                login_title_des.text = "绑定手机，记录宝宝成长轨迹！"
                login_right_tv.text = "已有帐号"
            }

            type == 3 -> {
                login_title.text = "首次登录绑定手机"
                login_title_des.text = "绑定手机，记录宝宝成长轨迹！"
                login_right_tv.text = ""
            }

            type == 9 -> {
                login_title.text = "找回密码"
                login_title_des.text = ""
                login_right_tv.text = ""
            }
            // Type 13 reuses the bind-phone description from types 3 and 5. sendVerifyCode treats
            // it like 5, but submitVerifyCode gives it its own gift-page flow.
            type == 13 -> {
                login_title.text = "还差一步"
                login_title_des.text = "绑定手机，记录宝宝成长轨迹！"
                login_right_tv.text = ""
            }
        }
    }

    /**
     * Resets the widgets to the waiting state: countdown label visible, resend button hidden, old
     * error hidden, and a line showing the target phone number.
     */
    private fun startCountdown() {
        timer?.dispose()
        verify_resend1.show()
        verify_resend2.setInvisible()
        verify_errorcode?.setInvisible()
        verify_phone.text = "已发送至" + host?.phone
        verify_phone.show()
        // interval(0, 1s) emits t = 0, 1, 2 and so on, the first one at once, and take(60) stops
        // after t = 59. The label therefore reads 59s, 58s down to 0s, and on the 60th tick, about
        // 59 seconds after the start, the label hides and the resend button appears.
        timer = Observable.interval(0, 1, TimeUnit.SECONDS).take(60).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe { t ->
                    verify_resend1?.let { it.text = String.format(resources.getString(R.string.login_verify_countDown), "${59 - t}s") }
                    // The label is shown again on every tick, so it stays visible even if
                    // something hid it while the countdown ran.
                    verify_resend1.show()
                    if (t == 59L) {
                        verify_resend1.setInvisible()
                        verify_resend2.show()
                    }
                }
    }

    /**
     * The tick subscriber writes to the synthetic view properties, so the timer must be stopped
     * when the view is destroyed and must not outlive it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timer?.dispose()
    }

    /**
     * No presenter is used, so this fragment calls AppConfig.api directly.
     */
    override fun createPresenter(): Action2? {
        return null
    }

    /**
     * All view setup is done in loadData, so there is nothing to do here.
     */
    override fun initView() {

    }

    /** The host activity, as BaseFragment.getHostActivity() gives it. */
    private val host: LoginActivity? get() = getHostActivity()

    /**
     * 获取短信验证码
     *
     * 登录验证码 [0]
     * 快速注册验证码 [5]
     * 第三方绑定验证码 [3]
     * 找回密码验证码 [9]
     */
    private fun sendVerifyCode() {
        // The type is read again on every resend, so the branch always follows the current
        // arguments.
        val type = arguments?.getInt("type")
        when {
            // 登录验证码
            type == 0 -> {
                // The event name depends on isPad, while the property marks the login
                // code request.
                StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply { setProperty("login_phone_code", "login_phone_code") })
                // The country code is sent without its plus sign, for example "+86" becomes "86".
                // replace removes every "+", and its false argument makes the match
                // case-sensitive.
                val getMessageCode = AppConfig.api
                        .requestMessageCode(host?.phone.toString(), host?.countryCode.toString().replace("+", "", false))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                // The callback runs on the main thread because of observeOn. A 200 restarts the
                // countdown from 59s; any other code leaves the resend button as it is so the user
                // can try again.
                getMessageCode.subscribeWithErrorHandling(context, disposables, onNext = {
                    Logger.d(AppConfig.gson.toJson(it))
                    if (it.code == 200) {
                        // 验证码发送成功
                        startCountdown()
                        verify_resend1.show()
                        verify_resend2.setInvisible()
                        verify_errorcode?.setInvisible()
                    } else {
                        // 短信验证码 失败
                        if (it.msg != null && it.msg != "") {
                            // The toast is shown only when msg is neither null nor empty. Type 9
                            // applies the same check.
                            showToast(msg = it.msg!!)
                        }
                    }
                }, onError = {
                })
            }
            // 快速注册验证码 [5] 与 [13]
            type == 5 || (type == 13) -> {
                // Types 5 and 13 send the same request and differ only in the analytics event: 5
                // logs a register event under the pad or phone name, and 13 logs a "first_gift"
                // event.
                if (arguments?.getInt("type") == 5) {
                    StatService.trackCustomKVEvent(App.getInstance(),
                            if (AppConfig.isPad) "login_pad" else "login_phone",
                            Properties().apply { setProperty("register_phone_code", "register_phone_code") })
                } else {
                    StatService.trackCustomKVEvent(App.getInstance(), "first_gift", Properties().apply { setProperty("activity_send_code", "activity_send_code") })
                }
                // This is the same send request as type 0, with the same country-code cleanup.
                val getMessageCode = AppConfig.api
                        .requestMessageCode(host?.phone.toString(), host?.countryCode.toString().replace("+", "", false))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                getMessageCode.subscribeWithErrorHandling(context, disposables, onNext = {
                    Logger.d(AppConfig.gson.toJson(it))
                    if (it.code == 200) {
                        // 验证码发送成功
                        startCountdown()
                        verify_resend1.show()
                        verify_resend2.setInvisible()
                        verify_errorcode?.setInvisible()
                    } else {
                        // Unlike types 0 and 9, the message goes to the toast through toString()
                        // without an emptiness check.
                        showToast(msg = it.msg.toString())
                    }
                })

            }
            // 第三方绑定手机验证码
            type == 3 -> {
                StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply { setProperty("login_wechat_bind_code", "login_wechat_bind_code") })
                // Before any code is sent, the phone is checked against the third-party login
                // data. host, wxToken and thirdPartyChannel must be non-null here, because the !!
                // operators throw NullPointerException otherwise.
                val getMessageCode = AppConfig.api
                        .checkPhone(host?.wxToken!!, host?.phone.toString(), host?.countryCode.toString().replace("+", "", false), host?.thirdPartyChannel!!, host?.wxCode.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map {
                            Logger.d(AppConfig.gson.toJson(it))
                            // The check response becomes a Boolean. false shows the message and is
                            // dropped by the filter below, so no code is requested; true reports
                            // the channel and saves the phone in preferences first.
                            if (it.code != 200) {
                                showToast(msg = it.msg)
                                false
                            } else {
                                host?.reportChannel()
                                PrefsHelper.putString("phone", host?.phone.toString())
                                true
                            }
                        }
                        .filter { it }
                        .observeOn(Schedulers.io())
                        .flatMap {
                            // Only after a passed check does this switch to io and request the SMS
                            // code. The phone is trimmed here, unlike in the other send branches.
                            AppConfig.api.requestMessageCode(host?.phone.toString().trim(), host?.countryCode.toString().replace("+", "", false))
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                // Both 200 and 202 count as a sent code in this branch, while the other branches
                // accept only 200.
                getMessageCode.subscribeWithErrorHandling(context, disposables, onNext = {
                    Logger.d(AppConfig.gson.toJson(it))
                    if (it.code == 200 || it.code == 202) {
                        // 验证码发送成功
                        startCountdown()
                        verify_resend1.show()
                        verify_resend2.setInvisible()
                        verify_errorcode?.setInvisible()
                    } else {
                        showToast(msg = it.msg.toString())
                    }
                }, onError = {
                })
            }
            // 找回密码验证码
            type == 9 -> {
                // Password recovery sends the same request as login and differs only in the
                // analytics property.
                StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply { setProperty("find_phone_code", "find_phone_code") })
                val getMessageCode = AppConfig.api
                        .requestMessageCode(host?.phone.toString(), host?.countryCode.toString().replace("+", "", false))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                getMessageCode.subscribeWithErrorHandling(context, disposables, onNext = {
                    Logger.d(AppConfig.gson.toJson(it))
                    if (it.code == 200) {
                        // 验证码发送成功
                        startCountdown()
                        verify_resend1.show()
                        verify_resend2.setInvisible()
                        verify_errorcode?.setInvisible()
                    } else {
                        // As in type 0, an empty or null message produces no toast.
                        if (it.msg != null && it.msg != "") {
                            showToast(msg = it.msg!!)
                        }
                    }
                })
            }
        }
    }

    /**
     * 提交短信验证码
     *
     * 登录验证码 [0]
     * 快速注册验证码 [5]
     * 第三方绑定验证码 [3]
     * 找回密码验证码 [9]
     */
    private fun submitVerifyCode(verifyCode: String) {
        // Each branch maps the first response to a Boolean and continues to a second request only
        // on true; any false result has already done its own navigation or error display.
        val type = arguments?.getInt("type")
        when {
            // 登录验证码
            type == 0 -> {
                // This call checks the code and logs the phone in. The response carries an exist
                // flag, a token and a putaoid.
                val loginByCode = AppConfig.api
                        .requestLoginMessageCode(host?.phone.toString(), host?.countryCode.toString().replace("+", "", false), verifyCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map {
                            // On 200 with an existing account, the branch value is whatever
                            // handleFragmentApiError returns, and that decides whether user info
                            // is fetched; its onSuccess block stores the login type, phone, token
                            // and id. A new account stores the same values, keeps the code on the
                            // host, swaps to TaoSetPasswordFragment and yields false.
                            when (it.code) {
                                200 -> {
                                    host?.reportChannel()
                                    StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply { setProperty("login_code_cross", "login_code_cross") })
                                    // 判断是否注册
                                    if (it.data.exist) {
                                        handleFragmentApiError(it.code, null, "用户名或密码错误", onSuccess = {
                                            PrefsHelper.putString("login_type", "verify")
                                            PrefsHelper.putString("phone", host?.phone.toString())
                                            AppConfig.token = it.data.token
                                            AppConfig.drataviaId = it.data.putaoid.toString()
                                        })
                                    } else {
                                        PrefsHelper.putString("login_type", "verify")
                                        PrefsHelper.putString("phone", host?.phone.toString())
                                        AppConfig.token = it.data.token
                                        AppConfig.drataviaId = it.data.putaoid.toString()
                                        host?.verifyCode = verifyCode
                                        // 跳转到设置密码页面
                                        host?.goBack()
                                        host?.showFragment(TaoSetPasswordFragment::class.java.simpleName, 0)
                                        false
                                    }
                                }
                                // A 401 is shown inline under the input instead of as a toast, and
                                // the chain stops.
                                401 -> {
                                    verify_errorcode?.text = it.msg
                                    verify_errorcode?.show()
                                    // 验证码错误，弹起提示
                                    false
                                }
                                else -> {
                                    // Every other code is shown as a toast and stops the chain.
                                    showToast(msg = it.msg)
                                    false
                                }
                            }
                        }
                        .filter {
                            // Only true values pass the filter, so getUser_v3 runs after the map
                            // has stored the token and id.
                            it
                        }
                        .observeOn(Schedulers.io())
                        .flatMap {
                            // The user fetch runs on io and its result comes back on the main
                            // thread.
                            AppConfig.api.getUser_v3()
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                // The host gets the user only when handleFragmentApiError accepts the user
                // response code, with the failure text "登录失败，请重试" passed in.
                loginByCode.subscribeWithErrorHandling(context, disposables, onNext = { user ->
                    handleFragmentApiError(user.code, null, "登录失败，请重试", onSuccess = {
                        host?.handleLoginResult(user, true)
                    })
                }, onError = {
                })
            }
            // 快速注册验证码
            type == 5 -> {
                // Quick register calls the same login-by-code endpoint as type 0, so an existing
                // account simply logs in. It differs from type 0 in its analytics property and in
                // logging the event before reportChannel.
                val registerByPhone = AppConfig.api
                        .requestLoginMessageCode(host?.phone.toString(), host?.countryCode.toString().replace("+", "", false), verifyCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map {
                            when (it.code) {
                                200 -> {
                                    StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply { setProperty("register_phone_cross", "register_phone_cross") })
                                    host?.reportChannel()
                                    // 判断是否注册
                                    if (it.data.exist) {
                                        handleFragmentApiError(it.code, null, "用户名或密码错误", onSuccess = {
                                            PrefsHelper.putString("login_type", "verify")
                                            PrefsHelper.putString("phone", host?.phone.toString())
                                            AppConfig.token = it.data.token
                                            AppConfig.drataviaId = it.data.putaoid.toString()
                                        })
                                    } else {
                                        PrefsHelper.putString("login_type", "verify")
                                        PrefsHelper.putString("phone", host?.phone.toString())
                                        AppConfig.token = it.data.token
                                        AppConfig.drataviaId = it.data.putaoid.toString()
                                        host?.verifyCode = verifyCode
                                        // 跳转到设置密码页面
                                        host?.goBack()
                                        host?.showFragment(TaoSetPasswordFragment::class.java.simpleName, 0)
                                        false
                                    }
                                }
                                // As in login, a wrong code is shown in the inline error view.
                                401 -> {
                                    // 验证码错误，弹起提示
                                    verify_errorcode?.text = it.msg
                                    verify_errorcode?.show()
                                    false
                                }
                                else -> {
                                    showToast(msg = it.msg)
                                    false
                                }
                            }
                        }
                        .filter {
                            it
                        }
                        .observeOn(Schedulers.io())
                        .flatMap {
                            // It continues exactly as the login branch does.
                            AppConfig.api.getUser_v3()
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                registerByPhone.subscribeWithErrorHandling(context, disposables, onNext = { user ->
                    handleFragmentApiError(user.code, null, "登录失败，请重试", onSuccess = {
                        host?.handleLoginResult(user, true)
                    })
                }, onError = {
                })

            }
            // 第三方绑定手机验证码
            type == 3 -> {
                // The bind call sends the third-party token and code along with the phone and
                // verification code. host, wxToken, countryCode and thirdPartyChannel must be
                // non-null or the !! operators throw.
                val bindPhone = AppConfig.api
                        .registerThird(host?.wxToken!!, host?.wxCode.toString(), host?.phone.toString(), host?.countryCode!!.replace("+", "", false), host?.thirdPartyChannel!!, verifyCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map {
                            // Here 200 with an existing account returns true directly, with no
                            // handleFragmentApiError step, and stores no "login_type" preference.
                            // Any code other than 200, including 401, goes to the toast branch.
                            when (it.code) {
                                200 -> {
                                    StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply { setProperty("login_wechat_bind_sucess", "login_wechat_bind_sucess") })
                                    // 已注册时继续获取用户信息登录，否则跳转到设置密码页面
                                    if (it.data.exist) {
                                        // The channel is reported only for an existing account in
                                        // this branch.
                                        host?.reportChannel()
                                        PrefsHelper.putString("phone", host?.phone.toString())
                                        AppConfig.token = it.data.token
                                        AppConfig.drataviaId = it.data.putaoid.toString()
                                        true
                                    } else {
                                        // A new account still stores the token and id before the
                                        // password screen, so that screen runs with them already
                                        // set.
                                        PrefsHelper.putString("phone", host?.phone.toString())
                                        host?.verifyCode = verifyCode
                                        AppConfig.token = it.data.token
                                        AppConfig.drataviaId = it.data.putaoid.toString()
                                        // 跳转到设置密码页面
                                        host?.goBack()
                                        host?.showFragment(TaoSetPasswordFragment::class.java.simpleName, 0)
                                        false
                                    }
                                }
                                else -> {
                                    // Failures are all shown as a toast here; there is no inline
                                    // 401 handling in the bind flow.
                                    showToast(msg = it.msg)
                                    false
                                }
                            }
                        }
                        .filter {
                            // 失败或需设置密码时不继续执行
                            it
                        }
                        .observeOn(Schedulers.io())
                        .flatMap {
                            // The user fetch runs only for an existing account, after the token
                            // was stored above.
                            AppConfig.api.getUser_v3()
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                bindPhone.subscribeWithErrorHandling(context, disposables, onNext = { user ->
                    handleFragmentApiError(user.code, null, "登录失败，请重试", onSuccess = {
                        // 直接登录
                        host?.handleLoginResult(user, true)
                    })
                }, onError = {
                })

            }
            // 找回密码验证码
            type == 9 -> {
                // 找回密码时校验验证码是否正确
                val findPassword = AppConfig.api
                        .checkMessageCode(host?.phone.toString(), host?.countryCode.toString().replace("+", "", false), verifyCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // This branch subscribes directly instead of through
                            // subscribeWithErrorHandling, so its own error callback below handles
                            // failures. On 200 the code is kept on the host and the screen
                            // switches to SetNewPasswordFragment.
                            if (it.code == 200) {
                                StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply { setProperty("find_phone_cross", "find_phone_cross") })
                                host?.verifyCode = verifyCode
                                host?.goBack()
                                host?.showFragment(SetNewPasswordFragment::class.java.simpleName, 0)
                            } else if (it.code == 401) {
                                // 校验失败，验证码错误，弹起提示
                                verify_errorcode?.text = it.msg
                                // A 401 means the code was wrong and shows the inline error.
                                verify_errorcode?.show()
                            } else {
                                showToast(msg = it.msg)
                            }
                        }, {
                            // A network or parse failure prints the stack trace and shows a fixed
                            // toast.
                            it.printStackTrace()
                            showToast(msg = "验证失败")
                        })
                // The direct subscription is added to the same bag so it is disposed along with
                // the others.
                findPassword.addToDisposeBag(disposables)
            }
            // [13] 验证码登录后打开体验页面或发送 cid
            type == 13 -> {
                // Type 13 logs in by code like type 0, but instead of fetching the user it
                // requests the gift page.
                val loginByCode = AppConfig.api
                        .requestLoginMessageCode(host?.phone.toString(), host?.countryCode.toString().replace("+", "", false), verifyCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map {
                            when (it.code) {
                                200 -> {
                                    host?.reportChannel()
                                    // An existing account continues or stops according to
                                    // handleFragmentApiError's return value and logs
                                    // "activity_login" inside onSuccess. A new account stores the
                                    // session and logs "activity_register".
                                    if (it.data.exist) {
                                        handleFragmentApiError(it.code, null, "用户名或密码错误", onSuccess = {
                                            PrefsHelper.putString("login_type", "verify")
                                            PrefsHelper.putString("phone", host?.phone.toString())
                                            AppConfig.token = it.data.token
                                            AppConfig.drataviaId = it.data.putaoid.toString()
                                            StatService.trackCustomKVEvent(App.getInstance(), "first_gift", Properties().apply { setProperty("activity_login", "activity_login") })
                                        })
                                    } else {
                                        PrefsHelper.putString("login_type", "verify")
                                        PrefsHelper.putString("phone", host?.phone.toString())
                                        AppConfig.token = it.data.token
                                        AppConfig.drataviaId = it.data.putaoid.toString()
                                        host?.verifyCode = verifyCode
                                        StatService.trackCustomKVEvent(App.getInstance(), "first_gift", Properties().apply { setProperty("activity_register", "activity_register") })
                                        // Unlike types 0 and 5, a new account is not sent to the
                                        // password screen; it continues to the gift request with
                                        // true.
                                        true
                                    }
                                }
                                401 -> {
                                    // 验证码错误，弹起提示
                                    verify_errorcode?.text = it.msg
                                    verify_errorcode?.show()
                                    false
                                }
                                else -> {
                                    showToast(msg = it.msg)
                                    false
                                }
                            }
                        }
                        .filter {
                            // Only a true result reaches the gift request, so drataviaId has
                            // already been set by the map.
                            it
                        }
                        .observeOn(Schedulers.io())
                        .flatMap<String> {
                            // drataviaId is read here after the map above has assigned it. The query
                            // has the form giftUrl?putaoid=<id>&birthday=<birthday>.
                            NetworkUtils.fetchUrl("${host?.meetGiftUrl}?putaoid=${AppConfig.drataviaId}&birthday=${host?.birthday}")
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                // onNext gets the raw response text, which JsonWrapper parses; a null string does
                // nothing.
                loginByCode.subscribeWithErrorHandling(context, disposables, onNext = {
                    Logger.d(it)
                    if (it != null) {
                        val data = JsonWrapper(it)
                        // Nothing happens unless the parsed code is 200, so in that case the login
                        // result is never passed to the host.
                        if (data.getInt("code") == 200) {
                            // With no cid, the trialURL page opens in portrait unless "landscape"
                            // is true; if data itself is missing, nothing opens. With a cid, it is
                            // broadcast as the pair ("cid", value).
                            if (data.getJsonObject("data")?.getString("cid") == null) {
                                // Without a data object there is no page to open.
                                host?.let {
                                    data.getJsonObject("data")?.let { trial ->
                                        it.openWebForResult(trial.getString("trialURL"),
                                            isPortrait = !trial.getBoolean("landscape"))
                                    }
                                }
                            } else {
                                host?.sendBroadcastData(Pair("cid", data.getJsonObject("data")?.getString("cid")))
                            }
                            // Either path ends the login with a null user, so the host finishes
                            // without the getUser_v3 data used by the other flows.
                            host?.handleLoginResult(null, true)
                        }
                    }
                }, onError = {
                })
            }
        }
    }
}
