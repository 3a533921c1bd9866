/*
 * Success half of the course fetch in TaoWebFragment.loadCourse: it closes the loading dialog,
 * parses the lesson JSON and, once media permissions are granted, opens ReplayActivity with the
 * lesson's video, title and start time. openReplay is also an extension that any FragmentActivity
 * can call with a JsBridge page, so the page's closing script goes back through
 * JsBridge.evalScript.
 */
package com.dratavia.taotao.english.web

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.dratavia.taotao.english.BaseSuperDialog
import com.dratavia.taotao.english.bean.LessonLesson
import com.dratavia.taotao.english.bean.LessonSource
import com.dratavia.taotao.english.extensions.formattedDate
import com.dratavia.taotao.english.extensions.launchActivityForResult
import com.dratavia.taotao.english.extensions.requestMediaPermissions
import com.dratavia.taotao.english.extensions.showToast as toast
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.singleactivity.ReplayActivity
import io.reactivex.functions.Consumer

class CourseResultHandler(
    private val builder: BaseSuperDialog.SuperDialogBuilder,
    private val fragment: TaoWebFragment,
    private val string: String,
    private val closedInvokeJS: String? = null,
    private val onlyOnFinish: Boolean = false
) : Consumer<String?> {


    override fun accept(t: String?) {
        showLesson(t)
    }

    private fun showLesson(s: String?) {
        // The dialog is dismissed before the payload is checked, so it closes on an empty reply
        // too.
        builder.getDialog().dismiss()
        // A null or empty body shows the no-replay toast instead of opening a player.
        if (s != null && s.isNotEmpty()) {
            val lesson = AppConfig.gson.fromJson(s, LessonLesson::class.java)
            fragment.getHostActivity()?.apply {
                // The player opens only from the permission callback.
                requestMediaPermissions {
                    openReplay(lesson.lesson, fragment, closedInvokeJS, onlyOnFinish)
                }
            }
        } else {
            fragment.toast("没有找到该课程的回放数据")
        }
    }
}

/**
 * Plays a fetched lesson's video in ReplayActivity. When it returns, the page's closedInvokeJS is
 * evaluated; with onlyOnFinish, only after the playback completed (RESULT_OK).
 */
fun FragmentActivity.openReplay(lesson: LessonSource?, page: JsBridge, closedInvokeJS: String?, onlyOnFinish: Boolean) {
    val intent = Intent(this, ReplayActivity::class.java)
            .putExtra("url", lesson?.loadVideo)
            .putExtra("replay_title", lesson?.title)
            .putExtra("replay_time", lesson?.startTime?.formattedDate("yyyy-MM-dd HH:mm"))
    // Both the trailing result lambda and the onFinish hook send closedInvokeJS to
    // page.evalScript; onlyOnFinish turns the onFinish path off, and a null closedInvokeJS means
    // neither runs anything.
    launchActivityForResult(intent, null, null) { closedInvokeJS?.let(page::evalScript) }
            .onFinish { if (!onlyOnFinish) closedInvokeJS?.let(page::evalScript) }
}
