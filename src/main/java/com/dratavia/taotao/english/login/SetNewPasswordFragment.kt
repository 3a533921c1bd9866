/*
 * Lets the user enter a new password twice and save it. loadData wires the whole screen. A
 * combined text-change stream enables the save button. Focus listeners recolour the underlines,
 * and two checkboxes toggle whether each field shows its text. The button's click handler checks
 * that both entries match before sending the reset request, which uses the phone, country code and
 * verify code held by the host LoginActivity. Every Rx subscription is added to disposables.
 */
package com.dratavia.taotao.english.login

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannedString
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.orhanobut.logger.Logger
import com.jakewharton.rxbinding2.widget.RxTextView
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.handleFragmentApiError
import com.dratavia.taotao.english.extensions.showToast
import com.tencent.stat.StatService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

class SetNewPasswordFragment : BaseFragment<Action2, LoginActivity>() {
    /**
     * No presenter is used; the save call goes straight through AppConfig.api.
     */
    override fun createPresenter() = null

    override fun initView() {}

    override fun loadData() {
        // Both fields get the same hint text.
        val space = SpannableString("至少6位，数字、字母或组合")
        view!!.findViewById<EditText>(R.id.setnewpsw_edit1).hint = SpannedString(space)
        view!!.findViewById<EditText>(R.id.setnewpsw_edit2).hint = SpannedString(space)
        val passwordChanges = RxTextView.textChanges(view!!.findViewById(R.id.setnewpsw_edit1))
        val confirmChanges = RxTextView.textChanges(view!!.findViewById(R.id.setnewpsw_edit2))
        // combineLatest emits only after both streams have emitted, and RxTextView.textChanges
        // emits the current text on subscribe, so the button state is set at once. For example,
        // "abcde" and "abcdef" give 5 > 5 false, so the button is disabled. Length counts
        // untrimmed text, so six spaces enable the button even though the click handler compares
        // trimmed text.
        Observable.combineLatest(passwordChanges, confirmChanges,
                BiFunction<CharSequence, CharSequence, Boolean> { t1, t2 -> t1.length > 5 && t2.length > 5 })
                .subscribe { view!!.findViewById<TextView>(R.id.setnewpsw_btn).isEnabled = it }.addToDisposeBag(disposables)
        // Requesting focus on edit2 and then edit1 leaves edit1 focused. Both requests run before
        // the focus listeners below are attached, so they do not recolour the underlines.
        view!!.findViewById<EditText>(R.id.setnewpsw_edit2).requestFocus()
        view!!.findViewById<EditText>(R.id.setnewpsw_edit1).requestFocus()
        //输入框交互
        view!!.findViewById<EditText>(R.id.setnewpsw_edit1).onFocusChangeListener =
                View.OnFocusChangeListener { v, hasFocus -> if (hasFocus) view!!.findViewById<View>(R.id.setnewpsw_line1).setBackgroundColor(Color.parseColor("#FE8430")) else view!!.findViewById<View>(R.id.setnewpsw_line1).setBackgroundColor(Color.parseColor("#DCDCDC")) }
        view!!.findViewById<EditText>(R.id.setnewpsw_edit2).onFocusChangeListener =
                View.OnFocusChangeListener { v, hasFocus -> if (hasFocus) view!!.findViewById<View>(R.id.setnewpsw_line2).setBackgroundColor(Color.parseColor("#FE8430")) else view!!.findViewById<View>(R.id.setnewpsw_line2).setBackgroundColor(Color.parseColor("#DCDCDC")) }
        // Checked shows the password as plain text; unchecked masks it again.
        view!!.findViewById<CheckBox>(R.id.setnewpsw_eye1).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                view!!.findViewById<EditText>(R.id.setnewpsw_edit1).transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                view!!.findViewById<EditText>(R.id.setnewpsw_edit1).transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val editText = view!!.findViewById<EditText>(R.id.setnewpsw_edit1)
            editText.setSelection(editText.text.length)// 将光标移至文字末尾
        }
        view!!.findViewById<CheckBox>(R.id.setnewpsw_eye2).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                view!!.findViewById<EditText>(R.id.setnewpsw_edit2).transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                view!!.findViewById<EditText>(R.id.setnewpsw_edit2).transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val editText = view!!.findViewById<EditText>(R.id.setnewpsw_edit2)
            editText.setSelection(editText.text.length)// 将光标移至文字末尾
        }
        val buttonClickHandler = View.OnClickListener {
            // The event is filed under "login_pad" or "login_phone" depending on AppConfig.isPad.
            // Its key and value are the same string.
            StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", mapOf(
                    "find_setpsd_save" to "find_setpsd_save"
            ).toProperties())
            // Both entries are compared after trimming. A mismatch skips the request and shows a
            // toast instead.
            if (view!!.findViewById<EditText>(R.id.setnewpsw_edit1).text.toString().trim() == view!!.findViewById<EditText>(R.id.setnewpsw_edit2).text.toString().trim()) {
                // With a null hostActivity, phone becomes the string "null", since Kotlin's
                // toString on null gives that. The country code has "+" stripped, so "+44" is sent
                // as "44". A null verify code becomes "". The password sent is the trimmed second
                // entry, which equals the first after the check above.
                AppConfig.api.resetPassword(
                        hostActivity?.phone.toString(),
                        hostActivity?.countryCode.toString().replace("+", ""),
                        hostActivity?.verifyCode ?: "",
                        view!!.findViewById<EditText>(R.id.setnewpsw_edit2).text.toString().trim()
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            Logger.d(AppConfig.gson.toJson(result))
                            // The server's result code goes to handleFragmentApiError along with a
                            // success and a failure message. Its success callback switches the
                            // host to LoginPasswordFragment, and no failure callback is given.
                            handleFragmentApiError(
                                    result.code,
                                    "保存成功",
                                    "保存失败，请重试",
                                    {
                                        hostActivity?.showFragment("LoginPasswordFragment", 0)
                                    }, onFailure = null
                            )
                        }, {
                            // A stream error, as opposed to an error code in the response, only
                            // shows the failure toast.
                            showToast("保存失败，请重试")
                        }).addToDisposeBag(disposables)
            } else {
                showToast("两次密码不相同")
            }
        }
        // The button is enabled and disabled by the combineLatest subscription above.
        view!!.findViewById<TextView>(R.id.setnewpsw_btn).setOnClickListener(buttonClickHandler)
    }

    /**
     * Only delegates to BaseFragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/** The host activity, as BaseFragment.getHostActivity() gives it. */
private val SetNewPasswordFragment.hostActivity: LoginActivity? get() = getHostActivity()
