/*
 * Shows a level-picking dialog for the UserLevel passed through setData, and opens a course unit
 * on the server when the user confirms. initView picks a starting level name and unit id from
 * levelAdvice and stores them as tags on the open button. It builds a styled summary text and a
 * collapsible list with one row per levelAdvice entry. Picking a row overwrites those tags, and
 * the open handler reads them back to call openCourse. The callback from showWithCallback receives
 * the chosen level number only when the server answers with code 200, and releaseResources cancels
 * any request still in flight.
 */
package com.dratavia.taotao.english.dialog

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.UserLevel
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showToast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SelectLevelDialog : BaseDialogFragment<UserLevel>() {

    /**
     * Set by showWithCallback before the dialog is shown; it stays null if the dialog is shown any
     * other way, and then a successful open reports nothing.
     */
    private var finishCallback: ((Int) -> Unit)? = null

    /**
     * Holds only the latest openCourse subscription; a second tap on the open button replaces it
     * without disposing the first.
     */
    private var disposable: Disposable? = null

    override fun layoutId(): Int {
        return R.layout.dialog_select_level
    }

    override fun initView() {
        // With levelAdvice [{"Level 1,Unit 1":1},{"Level 2,Unit 1":5}] and level 5, the first map
        // whose values contain 5 gives the name "Level 2,Unit 1". Level -1 means nothing is opened
        // yet and takes the first entry's key. If no map matches, the name falls back to "Level
        // 1,Unit 1".
        val name = data!!.let {
            when {
                //没有开通,所有
                it.level == -1 -> it.levelAdvice.first().keys.first()
                //已经开通
                else -> it.levelAdvice.firstOrNull { map ->
                    map.values.contains(it.level)
                }?.keys?.first()
            }
        } ?: "Level 1,Unit 1"
        // Looks the unit id up by name, so in the example above it is 5; if no map has that key it
        // defaults to 1.
        val initialUnitId = data!!.levelAdvice.firstOrNull {
            it.containsKey(name)
        }?.values?.first() ?: 1
        // The open button's tags carry the current selection; list rows overwrite them and the
        // open handler reads them.
        requireView().findViewById<TextView>(R.id.select_level_open).apply {
            setTag(R.id.tag_key, name)
            setTag(R.id.tag_value, initialUnitId)
        }
        requireView().findViewById<TextView>(R.id.select_level_content).text = data!!.let {
            //没有开通状态
            if (it.level == -1) {
                val sp = "确认开通"
                requireView().findViewById<TextView>(R.id.select_level_open).text = sp

                val course = "${it.residueCourseNum}课时"
                val string = resources.getString(R.string.dialog_sl_no)
                val format = String.format(string, course)
                // Colours only the course-count substring; with course "3课时" found at index 4, the
                // span covers 4 to 7.
                SpannableString(format).apply {
                    setSpan(
                        ForegroundColorSpan(Color.parseColor("#EC9D64")),
                        format.indexOf(course), course.length + format.indexOf(course),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                }
            } else {
                //单元 等级 String
                if (it.levelString.isNullOrEmpty()) {
                    // Fills in a missing levelString on the shared data object itself, so the bold
                    // span below and any later reader see "name," instead of null.
                    it.levelString = "$name,"
                }
                val sp = "确认开通"
                requireView().findViewById<TextView>(R.id.select_level_open).text = sp

                //剩余课时
                val residueCourseNum = "${it.residueCourseNum}课时"
                val string = resources.getString(R.string.dialog_sl_yes)

                val format = String.format(string, residueCourseNum, it.levelString, name)
                SpannableString(format).apply {
                    setSpan(
                        ForegroundColorSpan(Color.parseColor("#EC9D64")),
                        format.indexOf(residueCourseNum),
                        residueCourseNum.length + format.indexOf(residueCourseNum),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    // indexOf gives -1 when the text is absent, so it is clamped to 0; this keeps
                    // setSpan from receiving a negative start.
                    val levelStart = format.indexOf((data?.levelString ?: "1"))
                        .run { if (this < 0) 0 else this }
                    val levelLength = (data?.levelString?.length ?: 0)
                        .run { if (this < 0) 0 else this }
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        levelStart,
                        levelLength + levelStart,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    // Same clamp as above, so a name missing from the formatted text bolds from
                    // the start of the string rather than failing.
                    val nameStart = format.indexOf(name).run { if (this < 0) 0 else this }
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        nameStart,
                        name.length + nameStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                }
            }
        }
        requireView().findViewById<View>(R.id.select_level_click).setOnClickListener {

            // The arrow's enabled flag doubles as the expanded state: enabled means collapsed, so
            // a tap shows the list and then disables the arrow.
            if (requireView().findViewById<ImageView>(R.id.select_level_arrow).isEnabled) {

                requireView().findViewById<ScrollView>(R.id.select_level_sv).show()
            } else {
                requireView().findViewById<ScrollView>(R.id.select_level_sv).hide()
            }
            requireView().findViewById<ImageView>(R.id.select_level_arrow).isEnabled =
                !requireView().findViewById<ImageView>(R.id.select_level_arrow).isEnabled
        }
        requireView().findViewById<TextView>(R.id.select_level).text = name
        //清空
        requireView().findViewById<LinearLayout>(R.id.select_level_sv_ll).removeAllViews()
        //遍历所有
        data!!.levelAdvice.forEach { map ->
            //bind
            val itemView =
                View.inflate(context, R.layout.dialog_select_item, null).apply {
                    // Each levelAdvice map is read by its first key (label) and first value (unit
                    // id); any other entries in a map are ignored.
                    val itemValue = map.values.first()

                    //和当前建议等级一样
                    if (itemValue == data!!.level) {
                        // Marks the row whose unit id equals the user's current level as the
                        // suggestion.
                        findViewById<ImageView>(R.id.select_level_item_suggest).show()
                    }
                    val keyTv = findViewById<TextView>(R.id.select_level_item_title)
                    keyTv.text = map.keys.first()
                    //等级tag
                    setTag(R.id.tag_key, map.keys.first())
                    //等级值tag
                    setTag(R.id.tag_value, map.values.first())
                }
            //add
            requireView().findViewById<LinearLayout>(R.id.select_level_sv_ll).addView(itemView)
            // A row tap moves its tags onto the open button and copies its title into the
            // selector. The performClick then runs the toggle above, which collapses the list
            // because it was open.
            itemView.setOnClickListener {
                val key = it.getTag(R.id.tag_key) as String
                val unitId = it.getTag(R.id.tag_value) as Int
                requireView().findViewById<TextView>(R.id.select_level_open)
                    .setTag(R.id.tag_key, key)
                requireView().findViewById<TextView>(R.id.select_level_open)
                    .setTag(R.id.tag_value, unitId)
                requireView().findViewById<TextView>(R.id.select_level).text =
                    it.findViewById<TextView>(R.id.select_level_item_title).text
                //隐藏滚动条
                requireView().findViewById<View>(R.id.select_level_click).performClick()
            }
        }
        //关闭
        requireView().findViewById<ImageView>(R.id.select_level_close).setOnClickListener {
            dismiss()
        }
        //去测验
        requireView().findViewById<TextView>(R.id.select_level_totest).setOnClickListener {
            //url
            context?.openWeb(data!!.levelUrl, isFullScreen = false)
            // Dismisses right after launching the web page, so the test result is not read back
            // here.
            dismiss()
        }
        //开通
        requireView().findViewById<TextView>(R.id.select_level_open).setOnClickListener {
            val key = it.getTag(R.id.tag_key) as String
            val unitId = it.getTag(R.id.tag_value) as Int
            // Maps the selected key to a level number by substring, so "Level 2,Unit 3" gives 2;
            // any key without "Level 1/2/3" falls back to 1.
            val level = if (key.contains("Level 1")) {//Level 1
                1
            } else if (key.contains("Level 2")) {
                2
            } else if (key.contains("Level 3")) {
                3
            } else {
                1
            }

            // The request runs on the io scheduler and its result is handled on the main thread,
            // so the toasts and dismissal below touch views safely.
            disposable = AppConfig.api.openCourse(unitId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    Logger.i(result.toString())
                    //成功
                    if (result.code == 200) {
                        // The callback receives the level number, not the unit id that was sent to
                        // the server.
                        finishCallback?.invoke(
                            level
                        )
                        // Uses the state-loss variant because the response can arrive after the
                        // host has saved its state.
                        dismissAllowingStateLoss()
                        showToast("开课成功")
                    } else {
                        // Any code other than 200 keeps the dialog open so the user can retry.
                        showToast("网络请求失败，请重试")
                    }
                }, {
                    it.printStackTrace()
                    showToast("网络请求失败，请检查网络")
                })
        }
    }

    override fun releaseResources() {
        // Cancels a pending openCourse call so its success handler does not run against a
        // dismissed dialog.
        disposable?.dispose()
    }

    override fun setData(data: UserLevel): SelectLevelDialog {
        // Narrows the base return type so callers can chain showWithCallback directly.
        return super.setData(data) as SelectLevelDialog
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun showWithCallback(manager: FragmentManager, finish: (Int) -> Unit) {
        // The callback must be stored before showing, because the open handler reads it later when
        // the response arrives.
        finishCallback = finish
        showAllowingStateLoss(manager)
    }
}
