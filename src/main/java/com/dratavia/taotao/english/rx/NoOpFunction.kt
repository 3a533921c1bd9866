/*
 * Maps any input to Unit, for Rx steps that need a Function.
 */
package com.dratavia.taotao.english.rx

import io.reactivex.functions.Function

/**
 * 默认的函数, 不做任何操作, 返回Unit;
 */
object NoOpFunction : Function<Any, Unit> {
    override fun apply(p0: Any) {}
}
