/*
 * Wraps one untyped speechInfo value, so any object can serve as its payload.
 */
package com.dratavia.taotao.english.bean

data class DrataviaASRParams(
    var speechInfo: Any
)
