/*
 * Lets a Kotlin lambda receive ValueCallback results, and the lambda's return value is ignored.
 */
package com.dratavia.taotao.english.extensions

import android.webkit.ValueCallback

/**
 * 把Kotlin函数适配为ValueCallback
 */
internal class CallbackAdapter(private val callback: (Any?) -> Any?) : ValueCallback<Any?> {
    override fun onReceiveValue(value: Any?) {
        callback.invoke(value)
    }
}
