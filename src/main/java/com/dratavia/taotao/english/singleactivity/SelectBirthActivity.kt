/*
 * Lets the user pick a birth date, shows the resulting age, and on confirm either requests a trial
 * lesson or sends the user to login with that date. The picker's change callback writes birthDate,
 * and the confirm click reads it, falling back to today when nothing was picked. When logged in,
 * the API result decides between opening a web page and sending a local broadcast. When not logged
 * in, LoginActivity is launched and its callback closes this screen. The success paths set
 * RESULT_OK before finishing, so the caller sees success.
 */
package com.dratavia.taotao.english.singleactivity

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.airbnb.lottie.LottieAnimationView
import com.jakewharton.rxbinding2.view.RxView
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.TaoBaseActivity
import com.dratavia.taotao.english.bean.TrialLessonResult
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.launchActivityForResult
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.utils.DateUtils
import com.tencent.stat.StatService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Properties
import java.util.concurrent.TimeUnit

class SelectBirthActivity : TaoBaseActivity<Action2>(),
    DatePicker.OnDateChangedListener {

  /**
   * Returns null, so this screen runs without a presenter object.
   */
  override fun createPresenter(): Action2? {
    return null
  }

  /**
   * Read from the launching intent and only forwarded to LoginActivity when the user is not logged
   * in.
   */
  private var meetGiftUrl: String? = null
  /**
   * Held as year-month-day with a 1-based month and no zero padding. It stays null until the
   * picker reports a change or confirm fills in today.
   */
  private var birthDate: String? = null
  override fun initViews() {
    meetGiftUrl = intent.getStringExtra("meetGiftUrl")
    // This activity is registered as the change listener, which keeps birthDate and the age label
    // in step with the picker.
    findViewById<DatePicker>(R.id.birthday_picker).init(
        Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1,
        Calendar.getInstance().get(Calendar.DAY_OF_MONTH), this@SelectBirthActivity)
    // Capping at the current time keeps birth dates from landing in the future.
    findViewById<DatePicker>(R.id.birthday_picker).maxDate = System.currentTimeMillis()

    // The year, month and day wheels are framework views looked up by their "android" package ids.
    // The unchecked cast throws if a lookup returns null or a view that is not a NumberPicker.
    val systemResources = Resources.getSystem()
    val year_id = systemResources.getIdentifier("year", "id", "android")
    val npYear = findViewById<DatePicker>(R.id.birthday_picker).findViewById<View>(year_id) as NumberPicker
    setPickerLayout(npYear)
    applyDividerColor(npYear)

    val month_id = systemResources.getIdentifier("month", "id", "android")
    val npMonth = findViewById<DatePicker>(R.id.birthday_picker).findViewById<View>(month_id) as NumberPicker
    setPickerLayout(npMonth)
    applyDividerColor(npMonth)

    val day_id = systemResources.getIdentifier("day", "id", "android")
    val npDay = findViewById<DatePicker>(R.id.birthday_picker).findViewById<View>(day_id) as NumberPicker
    setPickerLayout(npDay)
    applyDividerColor(npDay)

    // throttleFirst ignores repeat taps within 500 ms. The 300 ms delay lets the back animation
    // play before the screen closes.
    RxView.clicks(findViewById<LottieAnimationView>(R.id.birthday_back)).throttleFirst(500, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          findViewById<LottieAnimationView>(R.id.birthday_back).playAnimation()
          findViewById<LottieAnimationView>(R.id.birthday_back).postDelayed({
            finish()
          }, 300)
        }

    // The stat event is recorded on every confirm tap, before the login check.
    findViewById<TextView>(R.id.birthday_btn).setOnClickListener {
      val properties = Properties()
      properties.setProperty("baby_birthday_confirm", "baby_birthday_confirm")
      StatService.trackCustomKVEvent(App.getInstance(), "first_gift", properties)
      // Builds today's date in the same unpadded year-month-day form that onDateChanged produces.
      if (birthDate.isNullOrEmpty()) {
        birthDate = Calendar.getInstance().get(Calendar.YEAR).toString() + "-" +
            (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" + Calendar.getInstance().get(
            Calendar.DAY_OF_MONTH)
      }
      if (AppConfig.isLoggedIn) {
        // The network call runs on the io scheduler and its result is handled on the main thread.
        // Adding the disposable to the bag ties its lifetime to the activity's disposables.
        AppConfig.api.getTrialLesson(birthDate!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<TrialLessonResult> { result ->
              if (result.code == 200) {
                // A null cid opens the trial URL in portrait unless the result is flagged
                // landscape. Otherwise the broadcast is sent synchronously, so local receivers run
                // before finish().
                if (result.data.cid == null) {
                  setResult(Activity.RESULT_OK)
                  this@SelectBirthActivity.openWeb(result.data.trialURL,
                      isPortrait = !result.data.landscape)
                  finish()
                } else {
                  setResult(Activity.RESULT_OK)
                  val broadcast = Intent(AppConfig.trialLessonAction)
                  LocalBroadcastManager.getInstance(this@SelectBirthActivity).sendBroadcastSync(broadcast)
                  finish()
                }
              } else {
                // On any code other than 200 the server message is shown and the screen stays
                // open.
                showToast(result.msg)
              }
            }, ErrorConsumer).addToDisposeBag(disposables)
      } else {
        // Action 13, the gift URL and the chosen birthday travel to LoginActivity as intent
        // extras.
        val params = arrayOf<Pair<String, Any?>>(
            "action" to 13,
            "meetGiftUrl" to meetGiftUrl,
            "birthday" to birthDate)
        val loginIntent = Intent(this@SelectBirthActivity, LoginActivity::class.java)
        // Copy each pair into the intent with the putExtra overload matching its value type
        for ((key, value) in params) {
          // A null value goes through the Serializable overload, so the key is still present. An
          // object array is accepted only if its runtime element type is CharSequence, String or
          // Parcelable, and any unsupported type throws.
          when (value) {
            null -> loginIntent.putExtra(key, null as Serializable?)
            is Int -> loginIntent.putExtra(key, value)
            is Long -> loginIntent.putExtra(key, value)
            is CharSequence -> loginIntent.putExtra(key, value)
            is String -> loginIntent.putExtra(key, value)
            is Float -> loginIntent.putExtra(key, value)
            is Double -> loginIntent.putExtra(key, value)
            is Char -> loginIntent.putExtra(key, value)
            is Short -> loginIntent.putExtra(key, value)
            is Boolean -> loginIntent.putExtra(key, value)
            is Serializable -> loginIntent.putExtra(key, value)
            is Bundle -> loginIntent.putExtra(key, value)
            is Parcelable -> loginIntent.putExtra(key, value)
            is Array<*> -> when {
              value.isArrayOf<CharSequence>() -> loginIntent.putExtra(key, value)
              value.isArrayOf<String>() -> loginIntent.putExtra(key, value)
              value.isArrayOf<Parcelable>() -> loginIntent.putExtra(key, value)
              else -> throw Exception("Intent extra $key has wrong type ${value.javaClass.name}")
            }
            is IntArray -> loginIntent.putExtra(key, value)
            is LongArray -> loginIntent.putExtra(key, value)
            is FloatArray -> loginIntent.putExtra(key, value)
            is DoubleArray -> loginIntent.putExtra(key, value)
            is CharArray -> loginIntent.putExtra(key, value)
            is ShortArray -> loginIntent.putExtra(key, value)
            is BooleanArray -> loginIntent.putExtra(key, value)
            else -> throw Exception("Intent extra $key has wrong type ${value.javaClass.name}")
          }
        }
        // The trailing lambda is the callback handed to launchActivityForResult. When it runs,
        // this screen reports RESULT_OK and closes.
        this@SelectBirthActivity.launchActivityForResult(loginIntent, null, null) {
          setResult(Activity.RESULT_OK)
          finish()
        }
      }
    }
  }

  /**
   * Replaces the picker's selection divider drawable with a solid colour through reflection.
   * Argument, access and resource errors are printed rather than thrown.
   */
  private fun applyDividerColor(np: NumberPicker) {
    val count = np.childCount

    for (i in 0..count) {
      try {
        // The divider drawable is only reachable through the private field
        val dividerField = np.javaClass.getDeclaredField("mSelectionDivider")
        dividerField.isAccessible = true
        val colorDrawable = ColorDrawable(Color.parseColor("#FF813A"))
        dividerField.set(np, colorDrawable)
        np.invalidate()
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
   * The values are raw pixels. On small screens each wheel takes 80 plus 2×20 margin, or 120 px in
   * total, against 180 plus 2×40, or 260 px, otherwise.
   */
  private fun setPickerLayout(np: NumberPicker) {
    val params: LinearLayout.LayoutParams
    if (!AppConfig.isSmallScreen()) {
      params = LinearLayout.LayoutParams(180, ViewGroup.LayoutParams.WRAP_CONTENT)
      params.setMargins(40, 0, 40, 0)
      np.layoutParams = params
    } else {
      params = LinearLayout.LayoutParams(80, ViewGroup.LayoutParams.WRAP_CONTENT)
      params.setMargins(20, 0, 20, 0)
      np.layoutParams = params
    }
  }

  /**
   * DatePicker months are 0-based, so monthOfYear 2 is stored as 3. The unpadded string still
   * parses with the yyyy-MM-dd pattern, and the label shows the years since that date followed by
   * the 岁 suffix.
   */
  override fun onDateChanged(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
    birthDate = "$year-${monthOfYear + 1}-$dayOfMonth"
    findViewById<TextView>(R.id.birthday_age).text =
        "${DateUtils.yearsSince(SimpleDateFormat("yyyy-MM-dd").parse(birthDate))}岁"
  }

  /**
   * Left empty because the screen takes all its data from the intent and the picker.
   */
  override fun bindData() {
  }
}
