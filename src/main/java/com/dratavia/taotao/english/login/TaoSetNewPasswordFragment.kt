/*
 * Lets the user type a new password twice and saves it through the reset-password API. initView
 * sets up the whole screen. The save button is enabled only while both fields hold at least six
 * characters, and each field's underline changes colour with focus. Each eye checkbox switches its
 * field between visible and masked text. On save, the two trimmed entries are compared; if they
 * match, the phone, country code and verify code held by the host LoginActivity are sent on an IO
 * thread, and the result is handled on the main thread.
 */
package com.dratavia.taotao.english.login

import android.content.Context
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
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.handleFragmentApiError
import com.dratavia.taotao.english.extensions.showToast
import com.tencent.stat.StatService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.Properties

class TaoSetNewPasswordFragment : BaseFragment<Action2, LoginActivity>() {

    override fun initView() {
        val hint = SpannableString("至少6位，数字、字母或组合")
        view!!.findViewById<EditText>(R.id.setnewpsw_edit1).setHint(SpannedString(hint))
        view!!.findViewById<EditText>(R.id.setnewpsw_edit2).setHint(SpannedString(hint))
        // combineLatest emits only after both fields have produced a value, then checks again on
        // every change in either one. "length > 5" means six or more characters, so "12345"
        // together with "123456" disables the button. The count includes spaces, while the later
        // comparison trims them.
        val bothLongEnough =
            Observable.combineLatest(
                RxTextView.textChanges(view!!.findViewById<EditText>(R.id.setnewpsw_edit1)),
                RxTextView.textChanges(view!!.findViewById<EditText>(R.id.setnewpsw_edit2)),
                BiFunction<CharSequence, CharSequence, Boolean> { t1, t2 ->
                    t1.length > 5 && t2.length > 5
                }
            )

        bothLongEnough.subscribe {
            view!!.findViewById<TextView>(R.id.setnewpsw_btn).isEnabled = it
        }.addToDisposeBag(disposables)

        //强制初始两个edit有光标
        view!!.findViewById<EditText>(R.id.setnewpsw_edit2).requestFocus()
        // Focusing the second field first and the first field last leaves edit1 holding focus when
        // the screen opens.
        view!!.findViewById<EditText>(R.id.setnewpsw_edit1).requestFocus()
        // The underline is orange while the field has focus and grey otherwise; the second field
        // does the same with its own line.
        view!!.findViewById<EditText>(R.id.setnewpsw_edit1).setOnFocusChangeListener() { it, b ->
            if (b) {
                view!!.findViewById<View>(R.id.setnewpsw_line1).setBackgroundColor(Color.parseColor("#FE8430"))
            } else {
                view!!.findViewById<View>(R.id.setnewpsw_line1).setBackgroundColor(Color.parseColor("#DCDCDC"))
            }
        }
        view!!.findViewById<EditText>(R.id.setnewpsw_edit2).setOnFocusChangeListener() { it, b ->
            if (b) {
                view!!.findViewById<View>(R.id.setnewpsw_line2).setBackgroundColor(Color.parseColor("#FE8430"))
            } else {
                view!!.findViewById<View>(R.id.setnewpsw_line2).setBackgroundColor(Color.parseColor("#DCDCDC"))
            }
        }

        // Checked shows the text as typed and unchecked masks it; the second eye does the same for
        // edit2.
        view!!.findViewById<CheckBox>(R.id.setnewpsw_eye1).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                //显示密码
                view!!.findViewById<EditText>(R.id.setnewpsw_edit1).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            } else {
                //隐藏密码
                view!!.findViewById<EditText>(R.id.setnewpsw_edit1).transformationMethod =
                    PasswordTransformationMethod.getInstance()
            }
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text.
            view!!.findViewById<EditText>(R.id.setnewpsw_edit1)
                .setSelection(view!!.findViewById<EditText>(R.id.setnewpsw_edit1).text.length)
        }
        view!!.findViewById<CheckBox>(R.id.setnewpsw_eye2).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                //显示密码
                view!!.findViewById<EditText>(R.id.setnewpsw_edit2).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            } else {
                //隐藏密码
                view!!.findViewById<EditText>(R.id.setnewpsw_edit2).transformationMethod =
                    PasswordTransformationMethod.getInstance()
            }
            view!!.findViewById<EditText>(R.id.setnewpsw_edit2)
                .setSelection(view!!.findViewById<EditText>(R.id.setnewpsw_edit2).text.length)
        }
        view!!.findViewById<TextView>(R.id.setnewpsw_btn).setOnClickListener() {
            val context: Context = App.getInstance()
            // The analytics event name depends on whether the app runs as a pad or a phone.
            val event = if (AppConfig.isPad) "login_pad" else "login_phone"
            val properties = Properties()
            properties.setProperty("find_setpsd_save", "find_setpsd_save")
            StatService.trackCustomKVEvent(context, event, properties)
            val str1 = view!!.findViewById<EditText>(R.id.setnewpsw_edit1).text.toString().trim()
            val str2 = view!!.findViewById<EditText>(R.id.setnewpsw_edit2).text.toString()
            // Both entries are trimmed before they are compared, so "abc123 " matches "abc123".
            // The password that is sent is edit2's trimmed text, which at this point equals
            // edit1's trimmed text.
            if (str1 == str2.trim()) {
                // The country code is sent without its plus sign, so "+86" becomes "86"; a missing
                // verify code is sent as an empty string.
                AppConfig.api.resetPassword(
                    getHostActivity()?.phone.toString(),
                    getHostActivity()?.countryCode.toString().replace("+", ""),
                    getHostActivity()?.verifyCode ?: "",
                    view!!.findViewById<EditText>(R.id.setnewpsw_edit2).text.toString().trim()
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                        Logger.d(AppConfig.gson.toJson(it))
                        // The response code is passed along with the success and failure messages;
                        // the success callback switches the host to LoginPasswordFragment.
                        handleFragmentApiError(
                            it.code,
                            "保存成功",
                            "保存失败，请重试",
                            {
                                getHostActivity()?.let { it1 -> it1.showFragment("LoginPasswordFragment", 0) }
                            }
                            ,
                            null,
                            null
                        )
                    }, {
                        // Any error in the request stream shows the same failure message as a
                        // failed response.
                        showToast("保存失败，请重试")
                    })
            } else {
                showToast("两次密码不相同")
            }
        }
    }

    override fun loadData() {

    }

    override fun createPresenter(): Action2? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
