/*
 * Carries putaoid, a token string and two boolean flags, hasPhoneNum and exist.
 */
package com.dratavia.taotao.english.bean

data class RegThirdResultData(
    var putaoid: Int,
    var token: String,
    var hasPhoneNum: Boolean,
    var exist: Boolean
)
