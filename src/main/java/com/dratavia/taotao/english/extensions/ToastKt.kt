/*
 * Shows a centered DToast whose tv_content text view carries the message; the Fragment variant
 * forwards to its context and shows nothing while that context is null.
 */
package com.dratavia.taotao.english.extensions

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dratavia.taotao.english.R

fun Context.showToast(msg: String) {
    val dToast = com.dovar.dtoast.DToast.make(this)
    val toastView = dToast.view

    val textView = toastView.findViewById<TextView>(R.id.tv_content)
    textView.text = msg
    dToast.setGravity(Gravity.CENTER).show()
}

fun Fragment.showToast(msg: String) {
    context?.showToast(msg)
}
