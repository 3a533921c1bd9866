/*
 * Shows a full-screen offer for a discounted item (its name, original and sale prices, and a
 * countdown to the offer's end) and sends the user to the order's payment page. setupListeners
 * fills the views from the order and takes the remaining time as activity end minus server time in
 * seconds. It then starts a countdown whose ticks go to updateCountdownText and whose finish
 * dismisses the dialog. initViews wires the back and pay buttons, and both close the dialog. The
 * countdown handle is disposed when the dialog leaves the window.
 */
package com.dratavia.taotao.english.main

import android.content.Context
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.dratavia.taotao.english.BaseDialog
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.DiscountGoodsData
import com.dratavia.taotao.english.extensions.hoursPart
import com.dratavia.taotao.english.extensions.minutesPart
import com.dratavia.taotao.english.extensions.secondsPart
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.extensions.startCountdown
import com.dratavia.taotao.english.extensions.toDays

class PayDialog(context: Context, private val order: DiscountGoodsData) : BaseDialog(context) {
    private var remainingSeconds: Long? = null
    /**
     * Set only in setupListeners; until then a pay click finds null and takes the failure branch.
     */
    private var payUrl: String? = null
    private var countdownDisposable: io.reactivex.disposables.Disposable? = null
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    override fun isFullScreen() = true
    override fun getLayoutRes(): Int = R.layout.dialog_topay

    override fun initViews() {
        // 设置点击监听器
        findViewById<ImageView>(R.id.dialog_topay_back).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.dialog_topay_btn).setOnClickListener {
            // 跳转到支付页面
            val url = payUrl
            // A null or empty URL both count as failure, so no web page is opened for either.
            if (url.isNullOrEmpty()) {
                 context.showToast( "支付失败")
            } else {
                 context.openWeb(url, isNoStatus = true)
            }
            // Runs on both branches, so the dialog closes whether or not the page opened.
            dismiss()
        }
    }

    private fun startCountdown(remainingSeconds: Long) {
        // The three-argument call resolves to the imported extension, not to this one-argument
        // member, and it gets milliseconds (seconds × 1000). The returned handle is kept so
        // onDetachedFromWindow can stop it.
        countdownDisposable = startCountdown(remainingSeconds * 1000,
                onTick = { millisUntilFinished ->
                    updateCountdownText((remainingSeconds - millisUntilFinished) * 1000)
                },
                onFinish = { dismiss() }
        )
    }

    /**
     * Picks one of three layouts by the size of until in milliseconds. Over a day it shows days in
     * the hour view and the largest non-zero unit in the min view. From an hour to a day it shows
     * hours and minutes, and up to an hour it shows minutes and seconds. For example, 5,400,000
     * lies in 3,600,000..86,400,000, so the hour branch fills both views. Exactly 86,400,000 fails
     * the first test and lands in the hour branch. Exactly 3,600,000 also lands there because that
     * branch is checked first. Negative values match no branch and leave both views unchanged.
     */
    private fun updateCountdownText(until: Long) {
        // Milliseconds in one day and in one hour, used as the branch thresholds below.
        val time_day = 86400000L
        val time_hour = 3600000L

        if (until > time_day) {
            // 多于一天
            if (until.toDays >= 1) {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("${until.toDays}天")
            } else {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("0天")

            }
            // 时
            if (until.hoursPart >= 1) {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.hoursPart}小时后失效")

            } else if (until.minutesPart >= 1) {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.minutesPart}分钟后失效")
            } else {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.secondsPart}秒后失效")
            }
        } else if (until in time_hour..time_day) {

            // 时
            if (until.hoursPart >= 1) {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("${until.hoursPart}小时")

            } else {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("0小时")
            }

            // 分
            if (until.minutesPart >= 1) {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.minutesPart}分钟后失效")
            } else {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.secondsPart}秒后失效")
            }
        } else if (until in 0..time_hour) {

            // 分
            if (until.minutesPart >= 1) {
                Log.e("stu_min", "${until.minutesPart}")

                findViewById<TextView>(R.id.dialog_topay_hour).setText("${until.minutesPart}分钟")
            } else {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("0分钟")
            }


            // 秒
            if (until.secondsPart >= 1) {
                // With no whole second left, the min view keeps its previous text.
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.secondsPart}秒后失效")
            }
        }


    }

    /**
     * The onClick argument is not used. Both buttons stay disabled while the views are filled and
     * the countdown starts, and are enabled again at the end.
     */
    override fun setupListeners(onClick: ((Int) -> Unit)?) {
            findViewById<TextView>(R.id.dialog_topay_btn).isEnabled = false
            findViewById<ImageView>(R.id.dialog_topay_back).isEnabled = false
            //显示基本信息
            remainingSeconds = order.activityEndSecond - order.sysTimeSecond
        payUrl = order.payUrl
        findViewById<TextView>(R.id.dialog_topay_goodsdetail).text =  order.goodsName
        // Prices are in fen and shown in yuan with trailing zeros removed.
        findViewById<TextView>(R.id.dialog_topay_originalprice).text = "${yuan(order.originalPrice)}元"
        findViewById<TextView>(R.id.dialog_topay_sellprice).text = "${yuan(order.sellPrice)}元"
        //启动倒计时
        startCountdown(remainingSeconds!!)
        findViewById<TextView>(R.id.dialog_topay_btn).isEnabled = true
        findViewById<ImageView>(R.id.dialog_topay_back).isEnabled = true
    }


    /** A price in fen as yuan, without trailing zeros: 19990 is "199.9", 49900 is "499". */
    private fun yuan(fen: Int): String = java.math.BigDecimal(fen).movePointLeft(2).stripTrailingZeros().toPlainString()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The composite is disposed and then cleared. The countdown handle is not in the
        // composite, so it is disposed on its own, and the safe call covers the case where no
        // countdown was started.
        disposables.dispose()
        disposables.clear()
        countdownDisposable?.dispose()
    }

}
