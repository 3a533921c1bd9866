package com.dratavia.taotao.english.rx

import io.a.d.e

/**
 * 默认的函数, 不做任何操作, 返回Unit;
 */
object NoOpConsumer : e<Any, Unit> {
    /**
     * Accepts any value and discards it, with no side effects.
     */
    override fun b(p0: Any) {}
}
