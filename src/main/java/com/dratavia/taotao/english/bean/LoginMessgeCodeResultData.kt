/*
 * Holds a putaoid, a token and exist, which is true when registered.
 */
package com.dratavia.taotao.english.bean

data class LoginMessgeCodeResultData (

        var putaoid: Int,
        var token: String,
        var exist: Boolean //ture注册,false 未注册
)
