/*
 * Holds an integer code; msg, putaoid and token may each be null, so readers must check them.
 */
package com.dratavia.taotao.english.bean

data class RegisterResult(
        var code: Int,
        var msg: String?,
        var putaoid: Int?,
        var token: String?)
