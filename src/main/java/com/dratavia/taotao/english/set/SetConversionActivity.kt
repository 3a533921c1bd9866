/*
 * Screen for redeeming an exchange code. It shows a help text followed by a contact number drawn
 * as a coloured, non-underlined span. It also has a throttled back button that plays a Lottie
 * animation before finishing, and a redeem button enabled only while the input is exactly six
 * characters. Redeeming first checks network availability, then calls the conversion API on an IO
 * thread and handles the result on the main thread. Code 200 sends a local user-change broadcast
 * and opens ConversionDialog with the granted lesson count, and any other code shows the server
 * message in the answer view.
 */
package com.dratavia.taotao.english.set

import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.airbnb.lottie.LottieAnimationView
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.extensions.subscribeWithErrorHandling
import com.dratavia.taotao.english.utils.NetworkUtils

import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class SetConversionActivity : BaseActivity<Action2>() {
    override fun createPresenter(): Action2? = null

    override fun loadData() {}

    override fun initView() {

        findViewById<TextView>(R.id.set_exchange_how).text = "1\u3001\u5982\u4f55\u83b7\u5f97\u5151\u6362\u7801\uff1f\n \u793a\u4f8b\u8bfe\u5802\u670d\u52a1\u53f7\uff0c\u4ee5\u53ca\u5404\u5927\u5e73\u53f0\u5c06\u4e0d\u5b9a\u671f\u53d1\u653e\u5151\u6362\u7801\uff0c\u656c\u8bf7\u5173\u6ce8\u3002\n\n2\u3001\u4e3a\u4ec0\u4e48\u5151\u6362\u5931\u8d25\uff1f\n \u5e38\u89c1\u9020\u6210\u5151\u6362\u5931\u8d25\u7684\u95ee\u9898\u4e00\u822c\u6709\uff1a\n \u2022 \u6d3b\u52a8\u5df2\u8fc7\u671f\uff0c\u8fc7\u4e86\u6d3b\u52a8\u671f\u5151\u6362\u7801\u4f1a\u81ea\u52a8\u5931\u6548\u54e6~\n \u2022 \u5df2\u5151\u6362\u8fc7\u4e86\uff0c\u591a\u6570\u6d3b\u52a8\u6bcf\u4eba\u9650\u53c2\u52a01\u6b21\uff0c\u5df2\u5151\u6362\u8fc7\u4e0d\u80fd\u91cd\u590d\u5151\u6362\u54e6~\n \u2022 \u9047\u5230\u4e86\u7f51\u7edc\u6216\u670d\u52a1\u5668\u95ee\u9898\uff0c\u6362\u4e2a\u65f6\u95f4\u91cd\u8bd5\u4e00\u4e0b\u5427~\n\n\u5982\u679c\u60a8\u9047\u5230\u5176\u4ed6\u5f02\u5e38\u95ee\u9898\uff0c\u8bf7\u968f\u65f6\u8054\u7cfb\u6211\u4eec\uff1a"

        // style the contact number as a span without underline
        val ss = SpannableString("400-555-0100")
        // The span covers offsets 0 to 12, all twelve characters of the number. Its onClick is
        // empty, so it only changes how the number is drawn.
        ss.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                // Runs after super, which applies the default link colour and underline, so these
                // settings override them.
                ds?.color = resources.getColor(R.color.login_country_code)
                ds?.isUnderlineText = false
            }

            override fun onClick(widget: View) {
            }
        }, 0, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Appended after the text is set, so the number follows the help text.
        findViewById<TextView>(R.id.set_exchange_how).append(ss)

        // throttleFirst passes only the first click in each 500 ms window, so quick repeated taps
        // do not schedule several finish calls.
        com.jakewharton.rxbinding2.view.RxView.clicks(findViewById<View>(R.id.set_conversion_back))
                .map(com.jakewharton.rxbinding2.internal.AnyToUnit)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<Any> {
                    findViewById<LottieAnimationView>(R.id.set_conversion_back).playAnimation()
                    // The delayed finish gives the animation 300 ms to play before the activity
                    // closes.
                    findViewById<LottieAnimationView>(R.id.set_conversion_back).postDelayed({
                        finish()
                    }, 300)
                }).addToDisposeBag(disposables)

        findViewById<TextView>(R.id.set_conversion_btn).setOnClickListener(View.OnClickListener {
            val available = NetworkUtils.getNetworkAvailability(this)
            // Offline unless at least one entry is true. For example, [false, null] or an empty
            // result shows the network error and skips the API call.
            if (available.none { it == true }) {
                findViewById<TextView>(R.id.set_conversion_answer).text = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5~"
                findViewById<TextView>(R.id.set_conversion_answer).visibility = View.VISIBLE
                return@OnClickListener
            }
            // Guards against an empty field even though the button is normally enabled only at six
            // characters.
            if (findViewById<EditText>(R.id.set_conversion_edit).text.toString().isNotEmpty()) {
                AppConfig.api.useConversionCode(findViewById<EditText>(R.id.set_conversion_edit).text.toString())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeWithErrorHandling(this, disposables, { result ->
                    com.orhanobut.logger.Logger.d(result.toString())
                    if (result.code == 200) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AppConfig.actionChangeUser))
                        ConversionDialog(this, result.data.lessonNum).showWithInit { choose ->
                            if (choose == 1) {
                                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AppConfig.actionSetClose))
                                finish()
                            }
                        }
                        // Hides an error left from an earlier attempt once a code succeeds.
                        if (findViewById<TextView>(R.id.set_conversion_answer).visibility == View.VISIBLE)
                            findViewById<TextView>(R.id.set_conversion_answer).visibility = View.GONE
                    } else {
                        // Any non-200 code shows the server's message instead of a dialog.
                        findViewById<TextView>(R.id.set_conversion_answer).text = result.msg
                        findViewById<TextView>(R.id.set_conversion_answer).visibility = View.VISIBLE
                    }
                }, null)
            } else {
                this.showToast("请输入兑换码")
            }
        })
        // RxBinding's textChanges emits the current text on subscription, so an initially empty
        // field disables the button right away.
        com.jakewharton.rxbinding2.widget.RxTextView.textChanges(findViewById<EditText>(R.id.set_conversion_edit)).subscribe(Consumer<Any> {
            // Only a length of exactly six enables the button with the active background. Five or
            // seven characters switch back to the inactive drawable and disable it.
            if ((it as CharSequence).length == 6) {
                findViewById<TextView>(R.id.set_conversion_btn).background = resources.getDrawable(R.drawable.phone_login_btn_c)
                findViewById<TextView>(R.id.set_conversion_btn).isEnabled = true
            } else {
                findViewById<TextView>(R.id.set_conversion_btn).background = resources.getDrawable(R.drawable.phone_login_btn_n)
                findViewById<TextView>(R.id.set_conversion_btn).isEnabled = false
            }
        })
    }
}
