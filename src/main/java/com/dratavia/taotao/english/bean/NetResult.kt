package com.dratavia.taotao.english.bean

/**
 * Data is typed by T, while count and drataviaData are Any and need casting before use.
 */
data class NetResult<T>(
        var code: Int,
        var msg: String,
        var count: Any,
        var data: T,
        var drataviaData: Any
)
