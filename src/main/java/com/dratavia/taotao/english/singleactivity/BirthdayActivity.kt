/*
 * Collects a child's birthday from a date picker and uses it to fetch a trial lesson. The picker
 * callback keeps the birthday string and the displayed age up to date. Pressing the confirm button
 * logs a stats event and then takes one of two paths. A logged-in user gets the trial lesson from
 * the API, which either opens a web page or sends a local broadcast. Anyone else is sent to
 * LoginActivity with the birthday and the meetGiftUrl from the intent. Every path that closes the
 * screen on success first sets RESULT_OK, so the caller can tell the flow finished.
 */
package com.dratavia.taotao.english.singleactivity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.TrialLessonResult
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.launchActivityForResult
import com.dratavia.taotao.english.extensions.openWebForResult
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.utils.DateUtils
import com.tencent.stat.StatService
import io.reactivex.functions.Consumer
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Properties
import java.util.concurrent.TimeUnit

/**
 * 生日信息收集
 */
class BirthdayActivity : BaseActivity<Action2>(), DatePicker.OnDateChangedListener {

    /**
     * Holds the birthday as "year-month-day" without zero padding, for example "2018-5-9". It
     * stays null until the picker changes or the button fills in today's date.
     */
    private var birthday: String? = null

    /**
     * Taken from the launching intent and passed through to LoginActivity unchanged; it may be
     * null.
     */
    private var meetGiftUrl: String? = null

    override fun createPresenter(): Action2? = null

    override fun loadData() {
    }

    override fun initView() {
        meetGiftUrl = intent.getStringExtra("meetGiftUrl")

        findViewById<DatePicker>(R.id.birthday_picker).init(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), this)
        // Setting maxDate to the current time keeps the picker from offering a future birthday.
        findViewById<DatePicker>(R.id.birthday_picker).maxDate = System.currentTimeMillis()
        // The year, month and day spinners inside DatePicker are looked up by their id names in
        // the "android" package. This only works when the platform picker is drawn as spinners
        // with those ids.
        val systemResources = Resources.getSystem()
        var yearPickerId = systemResources.getIdentifier("year", "id", "android")
        val yearNp = findViewById<DatePicker>(R.id.birthday_picker).findViewById<View>(yearPickerId) as NumberPicker
        applyPickerLayout(yearNp)
        setDividerColor(yearNp)
        var monthPickerId = systemResources.getIdentifier("month", "id", "android")
        val monthNp = findViewById<DatePicker>(R.id.birthday_picker).findViewById<View>(monthPickerId) as NumberPicker
        applyPickerLayout(monthNp)
        setDividerColor(monthNp)
        var dayPickerId = systemResources.getIdentifier("day", "id", "android")
        val dayNp = findViewById<DatePicker>(R.id.birthday_picker).findViewById<View>(dayPickerId) as NumberPicker
        applyPickerLayout(dayNp)
        setDividerColor(dayNp)

        // throttleFirst lets the first tap through and ignores further taps for 500 ms. The back
        // animation then has 300 ms to play before the activity finishes.
        com.jakewharton.rxbinding2.view.RxView.clicks(findViewById<LottieAnimationView>(R.id.birthday_back)).map(com.jakewharton.rxbinding2.internal.AnyToUnit)
                .throttleFirst(500, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<Unit> {
                    findViewById<LottieAnimationView>(R.id.birthday_back).playAnimation()
                    findViewById<LottieAnimationView>(R.id.birthday_back).postDelayed({
                        finish()
                    }, 300)
                })

        findViewById<TextView>(R.id.birthday_btn).setOnClickListener {
            val context: Context = App.getInstance()
            val properties = Properties()
            // Records a single key/value pair, with the key and value both
            // "baby_birthday_confirm", under the "first_gift" event.
            for ((key, value) in arrayOf("baby_birthday_confirm" to "baby_birthday_confirm")) {
                properties.setProperty(key, value)
            }
            StatService.trackCustomKVEvent(context, "first_gift", properties)
            // If the user never moved the picker, today's date is used in the same unpadded format
            // that onDateChanged produces.
            if (birthday.isNullOrEmpty()) {
                birthday = "${Calendar.getInstance().get(Calendar.YEAR)}-${Calendar.getInstance().get(Calendar.MONTH) + 1}-${Calendar.getInstance().get(Calendar.DAY_OF_MONTH)}"
            }

            if (AppConfig.isLoggedIn) {
                AppConfig.api.getTrialLesson(birthday!!)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer<TrialLessonResult> {
                            // Code 200 counts as success. Any other code shows the server's msg
                            // and leaves the screen open.
                            if (it.code == 200) {
                                // A null cid means the trial runs as a web page. The page opens in
                                // portrait unless the response marks it as landscape.
                                if (it.data.cid == null) {
                                    setResult(Activity.RESULT_OK)
                                    openWebForResult(it.data.trialURL, isPortrait = !it.data.landscape)
                                    finish()
                                } else {
                                    setResult(Activity.RESULT_OK)
                                    val broadcast = Intent(AppConfig.actionExperience)
                                    // sendBroadcastSync runs the registered receivers before this
                                    // call returns, so they act before finish() closes the screen.
                                    LocalBroadcastManager.getInstance(this).sendBroadcastSync(broadcast)
                                    finish()
                                }
                            } else {
                                showToast(it.msg)
                            }
                        }, ErrorPrinter).addToDisposeBag(disposables)
            } else {
                // The birthday is non-null here, because it was filled in above. meetGiftUrl can
                // be null and goes to the null branch below.
                val params = arrayOf<Pair<String, Any?>>("action" to 13,
                        "meetGiftUrl" to meetGiftUrl,
                        "birthday" to birthday)
                val loginIntent = Intent(this, LoginActivity::class.java)
                // Copy each pair into the intent using the extra type that matches its value
                for ((key, value) in params) {
                    when {
                        // Casting null to Serializable? picks one putExtra overload; a bare null
                        // would be ambiguous.
                        value == null -> loginIntent.putExtra(key, null as Serializable?)
                        value is Int -> loginIntent.putExtra(key, value)
                        value is Long -> loginIntent.putExtra(key, value)
                        // A String is a CharSequence, so String values match this branch first and
                        // are stored through the CharSequence overload.
                        value is CharSequence -> loginIntent.putExtra(key, value)
                        value is String -> loginIntent.putExtra(key, value)
                        value is Float -> loginIntent.putExtra(key, value)
                        value is Double -> loginIntent.putExtra(key, value)
                        value is Char -> loginIntent.putExtra(key, value)
                        value is Short -> loginIntent.putExtra(key, value)
                        value is Boolean -> loginIntent.putExtra(key, value)
                        value is Serializable -> loginIntent.putExtra(key, value)
                        value is Bundle -> loginIntent.putExtra(key, value)
                        value is Parcelable -> loginIntent.putExtra(key, value)
                        // Object arrays are accepted only when their runtime element type is
                        // CharSequence, String or Parcelable. Any other array type throws.
                        value is Array<*> -> when {
                            value.isArrayOf<CharSequence>() -> loginIntent.putExtra(key, value)
                            value.isArrayOf<String>() -> loginIntent.putExtra(key, value)
                            value.isArrayOf<Parcelable>() -> loginIntent.putExtra(key, value)
                            else -> throw Exception("Intent extra $key has wrong type ${value.javaClass.name}")
                        }
                        value is IntArray -> loginIntent.putExtra(key, value)
                        value is LongArray -> loginIntent.putExtra(key, value)
                        value is FloatArray -> loginIntent.putExtra(key, value)
                        value is DoubleArray -> loginIntent.putExtra(key, value)
                        value is CharArray -> loginIntent.putExtra(key, value)
                        value is ShortArray -> loginIntent.putExtra(key, value)
                        value is BooleanArray -> loginIntent.putExtra(key, value)
                        else -> throw Exception("Intent extra $key has wrong type ${value.javaClass.name}")
                    }
                }
                // When the login flow reports back through this callback, this screen also reports
                // RESULT_OK and closes, passing success up to its own caller.
                launchActivityForResult(loginIntent, null, null) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Each change of the picker's date rebuilds the birthday string and refreshes the age label.
     */
    override fun onDateChanged(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // month is 0 based so +1
        birthday = "$year-${monthOfYear + 1}-$dayOfMonth"

        // The unpadded string still parses with "yyyy-MM-dd", because SimpleDateFormat accepts
        // single-digit months and days. DateUtils.yearsSince then gives the whole years, shown
        // followed by 岁.
        findViewById<TextView>(R.id.birthday_age).text = "${DateUtils.yearsSince(SimpleDateFormat("yyyy-MM-dd").parse(birthday))}岁"
    }

    // Recolors the picker's selection divider through its private field
    private fun setDividerColor(picker: NumberPicker) {
        val count = picker.childCount
        for (i in 0..count) {
            try {
                // NumberPicker has no public setter for its selection divider. Reflection opens
                // the private mSelectionDivider field and replaces it with a solid ColorDrawable.
                // invalidate() makes the picker redraw with the new divider.
                val numberpickerField = picker.javaClass.getDeclaredField("mSelectionDivider")
                numberpickerField.isAccessible = true
                numberpickerField.set(picker, ColorDrawable(Color.parseColor("#FF813A")))
                picker.invalidate()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Sizes are raw pixels: 180 wide with 40 on each side when AppConfig.isPad is false,
     * else 80 with 20, so three pickers need 780 or 360 pixels.
     */
    private fun applyPickerLayout(picker: NumberPicker) {
        if (!AppConfig.isPad) {
            var params = LinearLayout.LayoutParams(180, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(40, 0, 40, 0)
            picker.layoutParams = params
        } else {
            var params = LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(20, 0, 20, 0)
            picker.layoutParams = params
        }
    }
}
