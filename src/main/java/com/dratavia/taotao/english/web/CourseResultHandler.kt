package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.BaseSuperDialog
import com.dratavia.taotao.english.bean.LessonLesson
import com.dratavia.taotao.english.extensions.requestMediaPermissions
import com.dratavia.taotao.english.extensions.showToast as toast
import com.dratavia.taotao.english.AppConfig
import io.reactivex.functions.Consumer

class CourseResultHandler(
    private val builder: BaseSuperDialog.SuperDialogBuilder,
    private val fragment: TaoWebFragment,
    private val string: String
) : Consumer<String?> {


    override fun accept(t: String?) {
        showLesson(t)
    }

    private fun showLesson(s: String?) {
        builder.getDialog2().dismiss()
        if (s != null && s.isNotEmpty()) {
            val lesson = AppConfig.gson.fromJson(s, LessonLesson::class.java)
            fragment.getHostActivity()?.apply {
                requestMediaPermissions {
                }
            }
        } else {
            fragment.toast("没有找到该课程的回放数据")
        }
    }
}
