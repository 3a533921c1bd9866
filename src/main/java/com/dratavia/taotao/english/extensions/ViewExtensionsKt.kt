/*
 * Small view helpers: a fade that reports its end with the view, a text setter that trims and
 * moves the cursor to the end, and a checked-state setter that skips the change listener.
 */
package com.dratavia.taotao.english.extensions

import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.CompoundButton
import android.widget.EditText

// View 动画扩展函数
fun View.startFadeAnimation(
    fromAlpha: Float,
    toAlpha: Float,
    duration: Long,
    onAnimationEnd: ((View) -> Unit)?
) {
    AlphaAnimation(fromAlpha, toAlpha).apply {
        this.duration = duration
        setAnimationListener(object : android.view.animation.Animation.AnimationListener {
            override fun onAnimationStart(animation: android.view.animation.Animation?) {}
            override fun onAnimationEnd(animation: android.view.animation.Animation?) {
                onAnimationEnd?.invoke(this@startFadeAnimation)
            }
            override fun onAnimationRepeat(animation: android.view.animation.Animation?) {}
        })
        startAnimation(this)
    }
}

// EditText 赋值扩展函数
fun EditText.setTextAndCursorToEnd(text: String) {

    setText(text.trim())
    // The trimmed length keeps the selection index inside the trimmed text; e.g. "  hi " becomes
    // "hi" with the cursor at 2.
    setSelection(text.trim().length)
}

// CompoundButton 监听扩展函数
fun CompoundButton.setCheckedSilently(
    checked: Boolean,
    onCheckedChangeListener: CompoundButton.OnCheckedChangeListener
) {
    // Detaching first means this programmatic change fires no callback; afterwards the given
    // listener replaces whatever was set before.
    setOnCheckedChangeListener(null)
    isChecked = checked
    setOnCheckedChangeListener(onCheckedChangeListener)
}
