/*
 * Wraps a code and msg around a non-null LoginWxResultData.
 */
package com.dratavia.taotao.english.bean

data class LoginWxResult(
        var code: Int,
        var msg: String,
        var data: LoginWxResultData
)
