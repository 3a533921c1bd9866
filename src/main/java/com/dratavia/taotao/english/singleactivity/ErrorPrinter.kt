package com.dratavia.taotao.english.singleactivity

import io.reactivex.functions.Consumer

/**
 * Prints the stack trace of any error passed to it; nothing else.
 */
internal object ErrorPrinter : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
