package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.BaseSuperDialog
import com.dratavia.taotao.english.bean.LessonLesson
import com.dratavia.taotao.english.extensions.showDialog
import com.dratavia.taotao.english.extensions.toast
import com.dratavia.taotao.english.jsonConverter
import io.reactivex.functions.Consumer

class CourseResultHandler(
    private val builder: BaseSuperDialog.Builder,
    private val fragment: TaoWebFragment,
    private val string: String
) : Consumer<String> {


    override fun accept(t: String?) {
        showLesson(t)
    }

    private fun showLesson(s: String?) {
        builder.dialog.dismiss()
        if (s != null && s.isNotEmpty()) {
            val lesson = jsonConverter().fromJson(s, LessonLesson::class.java)
            fragment.getTaoActivity()?.apply {
                showDialog {
                }
            }
        } else {
            fragment.toast("没有找到该课程的回放数据")
        }
    }
}
