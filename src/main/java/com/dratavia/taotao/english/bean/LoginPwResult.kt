/*
 * Wraps a code and msg around a non-null LoginPwResultData carrying putaoid and token.
 */
package com.dratavia.taotao.english.bean

data class LoginPwResult(
        var code: Int,
        var msg: String,
        var data: LoginPwResultData
)
