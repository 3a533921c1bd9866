package com.dratavia.taotao.english.bean

/**
 * 用于不需要返回实体的请求
 */
data class NotCare(
        var code: Int,
        var msg: String
) {
}
