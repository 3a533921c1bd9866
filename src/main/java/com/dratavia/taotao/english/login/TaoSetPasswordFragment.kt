/*
 * Screen in the login flow where the user either sets a password or skips that step. Skipping logs
 * an analytics event and fetches the user at once. Saving logs an event and sends the phone,
 * country code, verify code and trimmed password held by the host LoginActivity, then fetches the
 * user only if the server answers code 200. Both paths end in the host's handleLoginResult on the
 * main thread. An RxBinding text stream keeps the save button's enabled state in step with the
 * password length.
 */
package com.dratavia.taotao.english.login

import android.content.Context
import android.text.SpannableString
import android.text.SpannedString
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import com.jakewharton.rxbinding2.widget.RxTextView
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.bean.User
import com.dratavia.taotao.english.extensions.handleFragmentApiError
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.extensions.subscribeWithErrorHandling
import com.tencent.stat.StatService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_set_password.*
import java.util.Properties

class TaoSetPasswordFragment : BaseFragment<Action2, LoginActivity>() {
    override fun createPresenter(): Action2? = null

    override fun initView() {
        val ss = SpannableString("至少6位，数字、字母或组合")
        setpsw_edit.hint = SpannedString(ss)
        setpsw_edit.requestFocus()
        // Checked shows the password as plain text; unchecked masks it again.
        setpsw_eye.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                setpsw_edit.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                setpsw_edit.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Moves the cursor to the end of the text after the display mode changes, so the user
            // keeps typing at the end.
            setpsw_edit.setSelection(setpsw_edit.text.length)
        }
        setpsw_jump.setOnClickListener {
            val appContext: Context = App.getInstance()
            // The same event id is used on both buttons, chosen by device type; only the property
            // key tells skip from save.
            val eventId = if (AppConfig.isPad) "login_pad" else "login_phone"
            val pairs = arrayOf(Pair("set_psd_jump", "set_psd_jump"))
            val properties = Properties()
            for (pair in pairs) {
                properties.setProperty(pair.first, pair.second)
            }
            StatService.trackCustomKVEvent(appContext, eventId, properties)
            // Skipping sets no password: it fetches the current user, stores it in AppConfig.user
            // and hands it to the host.
            AppConfig.api.getUser_v3()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWithErrorHandling(context, disposables, {
                        AppConfig.user = it
                        getHostActivity()?.handleLoginResult(it, true, true)
                    }, null)
        }
        // The save button is enabled only once the password has at least 6 characters
        RxTextView.textChanges(setpsw_edit)
                .map(PasswordLengthFilter())
                .subscribe {
                    setpsw_btn.isEnabled = it
                }
        setpsw_btn.setOnClickListener {
            val appContext: Context = App.getInstance()
            val eventId = if (AppConfig.isPad) "login_pad" else "login_phone"
            val pairs = arrayOf(Pair("set_psd_save", "set_psd_save"))
            val properties = Properties()
            for (pair in pairs) {
                properties.setProperty(pair.first, pair.second)
            }
            StatService.trackCustomKVEvent(appContext, eventId, properties)
            // The country code loses its plus sign, so "+44" is sent as "44".
            AppConfig.api
                    .setPassword((activity as LoginActivity).phone.toString(),
                            (activity as LoginActivity).countryCode.toString().replace("+", ""),
                            (activity as LoginActivity).verifyCode.toString(),
                            setpsw_edit.text.toString().trim())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { setPwResult ->
                        if (setPwResult.code != 200) {
                            showToast(setPwResult.msg)
                            return@map false
                        } else {
                            return@map true
                        }
                    }
                    .filter(TrueFilter())
                    .observeOn(Schedulers.io())
                    .flatMap(FetchUserMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWithErrorHandling(context, disposables, { user ->
                        handleFragmentApiError(user.code, null, "登录失败，请重试", {
                            getHostActivity()?.handleLoginResult(user, true, true)
                        }, null)
                    }, {})
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun loadData() {
    }

    private class PasswordLengthFilter : Function<CharSequence, Boolean> {
        override fun apply(t: CharSequence): Boolean {
            // Length above 5 means at least 6 characters: "12345" gives false and "123456" gives
            // true.
            return t.length > 5
        }
    }

    private class TrueFilter : Predicate<Boolean> {
        override fun test(boolean: Boolean): Boolean {
            return boolean
        }
    }

    private class FetchUserMapper : Function<Boolean, Observable<User>> {
        /**
         * Ignores its argument, which the preceding filter guarantees is true.
         */
        override fun apply(t: Boolean): Observable<User> {
            return AppConfig.api.getUser_v3()
        }
    }
}
