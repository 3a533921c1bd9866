/*
 * Error half of a course fetch: dismisses the loading dialog that CourseResultHandler shares, logs
 * the stack trace and shows a network-failure toast on the fragment.
 */
package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.BaseSuperDialog
import com.dratavia.taotao.english.extensions.showToast as toast
import io.reactivex.functions.Consumer

class CourseErrorHandler(
    private val builder: BaseSuperDialog.SuperDialogBuilder,
    private val fragment: TaoWebFragment,
    private val string: String
) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        showNetworkError(t)
    }

    private fun showNetworkError(t: Throwable) {
        builder.dismiss()
        t.printStackTrace()
        fragment.toast("请求失败，请检查网络")
    }
}
