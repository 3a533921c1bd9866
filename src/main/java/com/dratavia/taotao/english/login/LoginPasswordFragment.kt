/*
 * Runs the password login screen inside LoginActivity, which it reaches through host and shares
 * the phone, country name and country code with. loadData wires every widget and must run after
 * the view exists, because each step calls requireView. Phone and password changes are combined
 * into one stream that turns the login button on or off and clears error labels. A button tap
 * checks the network and phone format, then login() posts the credentials. On code 200 it saves
 * the token and id, fetches the user on an IO thread, and passes the user back to host.
 */
package com.dratavia.taotao.english.login

import android.graphics.Color
import android.text.Editable
import android.text.SpannableString
import android.text.SpannedString
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.User
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.handleFragmentApiError
import com.dratavia.taotao.english.extensions.setTextAndCursorToEnd
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.setInvisible
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.extensions.subscribeWithErrorHandling
import com.dratavia.taotao.english.utils.NetworkUtils
import com.dratavia.taotao.english.utils.PrefsHelper
import com.tencent.stat.StatService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.Properties

/**
 * There is no presenter (createPresenter returns null), so all of the logic lives in loadData and
 * login.
 */
class LoginPasswordFragment : BaseFragment<Action2, LoginActivity>(), TextWatcher {
    override fun createPresenter(): Action2? {
        return null
    }

    override fun initView() {
    }

    override fun loadData() {
        //初始化控件信息
        val phone = SpannableString("请输入手机号")
        val psw = SpannableString("登录密码")
        requireView().findViewById<EditText>(R.id.loginpassword_editphone).setHint(SpannedString(phone))
        requireView().findViewById<EditText>(R.id.loginpassword_editpsw).setHint(SpannedString(psw))
        // The phone field is prefilled from host.phone only when that value is non-null and
        // non-empty, and the cursor is placed after the text.
        val mtel = host?.phone
        if (mtel?.isNotEmpty() == true) {
            requireView().findViewById<EditText>(R.id.loginpassword_editphone).setTextAndCursorToEnd(host?.phone!!)
        }
        //监听手机号和密码改变
        Observable.combineLatest(RxTextView.textChanges(requireView().findViewById<EditText>(R.id.loginpassword_editphone)),
                RxTextView.textChanges(requireView().findViewById<EditText>(R.id.loginpassword_editpsw)), BiFunction<CharSequence, CharSequence, Boolean> { t1, t2 ->
                    if (requireView().findViewById<EditText>(R.id.loginpassword_editphone).text.isNotEmpty()) {
                        // The delete icon is visible only while the phone field holds text, and
                        // this is rechecked each time either field changes.
                        requireView().findViewById<ImageView>(R.id.loginpassword_delete).show()
                    } else {
                        requireView().findViewById<ImageView>(R.id.loginpassword_delete).setInvisible()
                    }
                    // An error label is hidden only when its own field has focus, so typing in one
                    // field clears only that field's error.
                    if (requireView().findViewById<TextView>(R.id.loginpassword_wrongpsw).visibility == View.VISIBLE
                            && requireView().findViewById<EditText>(R.id.loginpassword_editpsw).hasFocus()) {
                        requireView().findViewById<TextView>(R.id.loginpassword_wrongpsw).setInvisible()
                    }
                    if (requireView().findViewById<TextView>(R.id.loginpassword_wrongphone).visibility == View.VISIBLE
                            && requireView().findViewById<EditText>(R.id.loginpassword_editphone).hasFocus()) {
                        requireView().findViewById<TextView>(R.id.loginpassword_wrongphone).setInvisible()
                    }
                    // The phone is read from the view and trimmed, while the password length uses
                    // the untrimmed t2. For example, "12345" gives false and "123456" gives true
                    // once the phone matches. A null host also gives false.
                    host?.matchesPhone(requireView().findViewById<EditText>(R.id.loginpassword_editphone).text.trim().toString()) == true
                            && t2.length > 5
                })
                .subscribe { requireView().findViewById<TextView>(R.id.loginpassword_btn).isEnabled = it }.addToDisposeBag(disposables)
        
        //设置国家码信息
        requireView().findViewById<TextView>(R.id.loginpassword_country).text = host?.countryName
        // These labels are set here and set again by the callback given to showFragment below.
        requireView().findViewById<TextView>(R.id.loginpassword_countrycode).text = host?.countryCode
        //国家选择器
        requireView().findViewById<TextView>(R.id.loginpassword_countrycode).setOnClickListener {
            // The event id is "login_pad" or "login_phone", depending on
            // AppConfig.isPad(). The same rule is used for every tracked event here.
            val eventId = if (AppConfig.isPad) "login_pad" else "login_phone"
            // The property key and its value are the same string. Only the property differs
            // between the tracked events in this class.
            StatService.trackCustomKVEvent(App.getInstance(), eventId, Properties().apply {
                arrayOf(Pair("login_psd_country", "login_psd_country")).forEach { this.setProperty(it.first, it.second) }
            })
            // The lambda rereads countryName and countryCode from host so the labels match
            // whatever host holds when it runs.
            host?.showFragment(CountryFragment::class.java.simpleName, 0) {
                requireView().findViewById<TextView>(R.id.loginpassword_country).text = host?.countryName
                requireView().findViewById<TextView>(R.id.loginpassword_countrycode).text = host?.countryCode
            }
        }
        //删除手机号
        requireView().findViewById<ImageView>(R.id.loginpassword_delete).setOnClickListener {
            // Clearing the text makes textChanges emit, which hides the delete icon and disables
            // the button.
            requireView().findViewById<EditText>(R.id.loginpassword_editphone).setText(null)
        }
        //切换小眼睛
        requireView().findViewById<CheckBox>(R.id.loginpassword_eye).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {  //设置为明文模式
                // While the box is checked, the password shows as plain text; unchecking it masks
                // the password again.
                requireView().findViewById<EditText>(R.id.loginpassword_editpsw).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
            } else {
                requireView().findViewById<EditText>(R.id.loginpassword_editpsw).transformationMethod =
                        PasswordTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end of the password after the transformation changes.
            requireView().findViewById<EditText>(R.id.loginpassword_editpsw).setSelection(requireView().findViewById<EditText>(
                    R.id.loginpassword_editpsw).text.length)
        }
        //登录按钮
        requireView().findViewById<TextView>(R.id.loginpassword_btn).setOnClickListener {
            // The tap is blocked only when every availability entry is false. An empty result also
            // blocks it, because all on an empty collection returns true.
            if (NetworkUtils.getNetworkAvailability(context!!).all { it == false }) {
                showToast(resources.getString(R.string.net_error))
                return@setOnClickListener
            }
            // Comparing with false means a null host does not block the tap. Only a real mismatch
            // shows the wrong-phone label and stops.
            if (host?.matchesPhone(requireView().findViewById<EditText>(R.id.loginpassword_editphone).text.trim()
                            .toString()) == false) {
                requireView().findViewById<TextView>(R.id.loginpassword_wrongphone).show()
                return@setOnClickListener
            }
            // The button stays off while the request runs. It is turned back on by the 401 branch,
            // the else branch and onError.
            requireView().findViewById<TextView>(R.id.loginpassword_btn)?.isEnabled = false
            login()
        }
        //至验证码登录
        requireView().findViewById<TextView>(R.id.loginpassword_loginverify).setOnClickListener {
            val eventId = if (AppConfig.isPad) "login_pad" else "login_phone"
            StatService.trackCustomKVEvent(App.getInstance(), eventId, Properties().apply {
                arrayOf(Pair("login_psd_verification", "login_psd_verification")).forEach { this.setProperty(it.first, it.second) }
            })
            // The trimmed phone is stored in host before the switch, so it is there when this
            // fragment's phone field is filled from host.phone again.
            host?.phone = requireView().findViewById<EditText>(R.id.loginpassword_editphone).text.trim().toString()
            host?.showFragment(LoginVerifyFragment::class.java.simpleName, 0)
        }
        //手机号EditText光标监听
        requireView().findViewById<EditText>(R.id.loginpassword_editphone).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The underline takes one color while the field has focus and another when focus
                // leaves.
                requireView().findViewById<View>(R.id.loginpassword_editline1)
                        .setBackgroundColor(Color.parseColor("#FE8430"))
            } else {
                requireView().findViewById<View>(R.id.loginpassword_editline1)
                        .setBackgroundColor(Color.parseColor("#DCDCDC"))
                // On losing focus, the wrong-phone label appears only if the field is not empty
                // and fails matchesPhone.
                if (host?.matchesPhone(requireView().findViewById<EditText>(R.id.loginpassword_editphone).text.trim()
                                .toString()) == false && requireView().findViewById<EditText>(R.id.loginpassword_editphone).text.toString() != "") {
                    requireView().findViewById<TextView>(R.id.loginpassword_wrongphone).show()
                }
            }
        }
        //密码EditText光标监听
        requireView().findViewById<EditText>(R.id.loginpassword_editpsw).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                requireView().findViewById<View>(R.id.loginpassword_editline2)
                        .setBackgroundColor(Color.parseColor("#FE8430"))
            } else {
                requireView().findViewById<View>(R.id.loginpassword_editline2)
                        .setBackgroundColor(Color.parseColor("#DCDCDC"))
            }
        }
        requireView().findViewById<EditText>(R.id.loginpassword_editpsw).addTextChangedListener(this)
        requireView().findViewById<EditText>(R.id.loginpassword_editphone).addTextChangedListener(this)
        //忘记密码
        requireView().findViewById<TextView>(R.id.login_to_find_password).setOnClickListener {
            host?.phone = requireView().findViewById<EditText>(R.id.loginpassword_editphone).text.trim().toString()
            // Opens the same fragment as the verify-code link, but passes 9 instead of 0.
            host?.showFragment(LoginVerifyFragment::class.java.simpleName, 9)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }

    /**
     * Copies host.phone into the phone field whenever visibility changes. If the view does not
     * exist yet, the null checks make this do nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        val mtel = host?.phone
        if (mtel != null) {
            view?.findViewById<EditText>(R.id.loginpassword_editphone)?.setText(mtel)
            view?.findViewById<EditText>(R.id.loginpassword_editphone)?.setTextAndCursorToEnd(mtel)
        }
    }

    /**
     * Moves focus back to the phone field.
     */
    override fun onInvisible() {
        view?.findViewById<EditText>(R.id.loginpassword_editphone)?.requestFocus()
    }

    //登录
    private fun login() {
        // Builds the login chain: the request on IO, the result handling on the main thread, the
        // user fetch on IO, and delivery on the main thread.
        val eventId = if (AppConfig.isPad) "login_pad" else "login_phone"
        StatService.trackCustomKVEvent(App.getInstance(), eventId, Properties().apply {
            arrayOf(Pair("login_psd_btn", "login_psd_btn")).forEach { this.setProperty(it.first, it.second) }
        })
        // The country code label loses every "+", so "+86" is sent as "86". The phone and password
        // are sent trimmed.
        val loginPw = AppConfig.api.loginByPassword(requireView().findViewById<EditText>(R.id.loginpassword_editphone).text.toString().trim(),
                requireView().findViewById<EditText>(R.id.loginpassword_editpsw).text.toString().trim(), requireView().findViewById<TextView>(R.id.loginpassword_countrycode).text.toString().replace("+", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    Logger.d(AppConfig.gson.toJson(mapOf("code" to it.code, "msg" to it.msg)))
                    // This map runs on the main thread because of the observeOn above, so it can
                    // touch views. It returns true only for 200, and only that value goes on to
                    // fetch the user.
                    when (it.code) {
                        200 -> {
                            host?.reportChannel() //上传渠道号信息
                            // The login type and trimmed phone are saved to preferences before the
                            // token and id are set in AppConfig.
                            PrefsHelper.putString("login_type", "psw")   //保存登录方式
                            PrefsHelper.putString("phone", requireView().findViewById<EditText>(R.id.loginpassword_editphone).text.toString().trim())
                            AppConfig.token = it.data.token                          //返回数据并保存数据
                            AppConfig.drataviaId = it.data.putaoid.toString()
                            true
                        }
                        401 -> {
                            // The server's message is shown in the wrong-password label rather
                            // than as a toast.
                            requireView().findViewById<TextView>(R.id.loginpassword_wrongpsw).text = it.msg
                            requireView().findViewById<TextView>(R.id.loginpassword_wrongpsw).show()
                            view?.findViewById<TextView>(R.id.loginpassword_btn)?.isEnabled = true
                            false
                        }
                        499 -> {
                            // Clears the saved token and id and shows a fixed retry toast. This
                            // branch does not turn the button back on.
                            AppConfig.token = ""
                            AppConfig.drataviaId = ""
                            showToast("登录失败，请重试！")
                            false
                        }
                        else -> {
                            // Any other code shows the server message as a toast and turns the
                            // button back on.
                            showToast(it.msg)
                            view?.findViewById<TextView>(R.id.loginpassword_btn)?.isEnabled = true
                            false
                        }
                    }
                }
                .filter(PasswordPassThroughFilter)
                .observeOn(Schedulers.io())
                .flatMap(PasswordLoginMapper)
                .observeOn(AndroidSchedulers.mainThread())
        // onNext hands user.code to handleFragmentApiError along with a lambda that passes the
        // user to host.handleLoginResult with true. onError only turns the login button back on.
        loginPw.subscribeWithErrorHandling(
                context = context,
                disposeBag = disposables,
                onNext = { user ->
                    handleFragmentApiError(user.code, null, "登录失败，请重试", {
                        host?.handleLoginResult(user, true)
                    }, null)
                },
                onError = {
                    view?.findViewById<TextView>(R.id.loginpassword_btn)?.isEnabled = true
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()    }

    /** The host activity, as BaseFragment.getHostActivity() gives it. */
    private val host: LoginActivity? get() = getHostActivity()

}

/**
 * The predicate returns its input unchanged, so false values from the map step end the chain with
 * no further emission.
 */
private object PasswordPassThroughFilter : Predicate<Boolean> by Predicate<Boolean>(
        { it }
)

/**
 * The incoming Boolean is ignored; each value that passes the filter starts a new getUser_v3
 * request.
 */
private object PasswordLoginMapper : Function<Boolean, Observable<User>> by Function<Boolean, Observable<User>>(
        { AppConfig.api.getUser_v3() }
)
