/*
 * Carries a code, a message and a LoginMessgeCodeResultData payload that cannot be null.
 */
package com.dratavia.taotao.english.bean

data class LoginMessgeCodeResult(var code: Int,var msg: String,var data: LoginMessgeCodeResultData)
