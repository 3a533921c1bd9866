package com.dratavia.taotao.english.singleactivity

import io.a.d.d_2

/**
 * Only prints the stack trace, so a failed request leaves the screen open and tells the user
 * nothing.
 */
internal object ErrorPrinter : d_2<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
