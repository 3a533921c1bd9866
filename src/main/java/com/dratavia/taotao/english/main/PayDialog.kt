package com.dratavia.taotao.english.main

import android.content.Context
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.dratavia.taotao.english.BaseDialog
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.DiscountGoodsData
import com.dratavia.taotao.english.extensions.getHoursPart
import com.dratavia.taotao.english.extensions.getMinutesPart
import com.dratavia.taotao.english.extensions.getSecondsPart
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.extensions.startCountdown
import com.dratavia.taotao.english.extensions.toDays

/**
 * Full-screen dialog for a discounted order. It shows the goods name, both prices and a countdown
 * to the activity end, and dismisses itself when the countdown finishes.
 */
class PayDialog(context: Context, private val order: DiscountGoodsData) : BaseDialog(context) {
    private var remainingSeconds: Long? = null
    private var payUrl: String? = null
    private var countdownDisposable: io.a.b.b_2? = null
    private val disposables = io.a.b.a_2()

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
            // A missing or empty payUrl only shows a failure toast. Either way the dialog closes
            // after the tap.
            if (url.isNullOrEmpty()) {
                 context.showToast( "支付失败")
            } else {
                 context.openWeb(url, null, true)
            }
            dismiss()
        }
    }

    private fun startCountdown(remainingSeconds: Long) {
        // The handle is kept so onDetachedFromWindow can release it along with the bag. onFinish
        // closes the dialog when time runs out.
        countdownDisposable = startCountdown(remainingSeconds,
                onTick = { millisUntilFinished ->
                    updateCountdownText(remainingSeconds - millisUntilFinished * 1000)
                },
                onFinish = { dismiss() }
        )
    }

    /**
     * until is in milliseconds: 86400000 is one day and 3600000 is one hour. The first band is
     * strict, so exactly 86400000 falls in the middle band, and so does exactly 3600000, since
     * that band is tested before the last one. Values below zero change no text.
     */
    private fun updateCountdownText(until: Long) {
        val time_day = 86400000L
        val time_hour = 3600000L

        if (until > time_day) {
            // 多于一天
            if (until.toDays() >= 1) {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("${until.toDays()}天")
            } else {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("0天")

            }
            // 时
            if (until.getHoursPart() >= 1) {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.getHoursPart()}小时后失效")

            } else if (until.getMinutesPart() >= 1) {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.getMinutesPart()}分钟后失效")
            } else {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.getSecondsPart()}秒后失效")
            }
        } else if (until in time_hour..time_day) {

            // 时
            if (until.getHoursPart() >= 1) {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("${until.getHoursPart()}小时")

            } else {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("0小时")
            }

            // 分
            if (until.getMinutesPart() >= 1) {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.getMinutesPart()}分钟后失效")
            } else {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.getSecondsPart()}秒后失效")
            }
        } else if (until in 0..time_hour) {

            // 分
            if (until.getMinutesPart() >= 1) {
                Log.e("stu_min", "${until.getMinutesPart()}")

                findViewById<TextView>(R.id.dialog_topay_hour).setText("${until.getMinutesPart()}分钟")
            } else {
                findViewById<TextView>(R.id.dialog_topay_hour).setText("0分钟")
            }


            // 秒
            if (until.getSecondsPart() >= 1) {
                findViewById<TextView>(R.id.dialog_topay_min).setText("${until.getSecondsPart()}秒后失效")
            }
        }


    }

    override fun setupListeners(onClick: ((Int) -> Unit)?) {
            // Both buttons stay disabled until the order fields are filled and the countdown has
            // started, then they are re-enabled below.
            findViewById<TextView>(R.id.dialog_topay_btn).isEnabled = false
            findViewById<ImageView>(R.id.dialog_topay_back).isEnabled = false
            //显示基本信息
            remainingSeconds = order.activityEndSecond - order.sysTimeSecond
        payUrl = order.payUrl
        findViewById<TextView>(R.id.dialog_topay_goodsdetail).text =  order.goodsName
        // Prices are divided by 100 for display in 元.
        findViewById<TextView>(R.id.dialog_topay_originalprice).text = "${order.originalPrice / 100}元"
        findViewById<TextView>(R.id.dialog_topay_sellprice).text = "${order.sellPrice / 100}元"
        //启动倒计时
        startCountdown(remainingSeconds!!)
        findViewById<TextView>(R.id.dialog_topay_btn).isEnabled = true
        findViewById<ImageView>(R.id.dialog_topay_back).isEnabled = true
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposables.a()
        disposables.c()
        countdownDisposable?.a()
    }

}
