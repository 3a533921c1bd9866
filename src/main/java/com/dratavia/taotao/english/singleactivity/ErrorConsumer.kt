/*
 * Rx error handler that prints the stack trace of every Throwable it receives.
 */
package com.dratavia.taotao.english.singleactivity

import io.reactivex.functions.Consumer

object ErrorConsumer : Consumer<Throwable> {
  override fun accept(throwable: Throwable) {
    logError(throwable)
  }

  private fun logError(throwable: Throwable) {
    throwable.printStackTrace()
  }
}
