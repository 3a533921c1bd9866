/*
 * Holds an Int code plus vcode and msg, both of which may be null.
 */
package com.dratavia.taotao.english.bean

data class LoginVerify (
        var code: Int,
        var vcode: String?,
        var msg: String?
)
