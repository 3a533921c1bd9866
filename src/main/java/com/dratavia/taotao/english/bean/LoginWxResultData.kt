/*
 * Holds putaoid and token plus hasPhoneNum, which is true when no phone binding is needed.
 */
package com.dratavia.taotao.english.bean

data class LoginWxResultData(

        var putaoid: Int,
        var token: String,
        var hasPhoneNum: Boolean //ture 不需要绑定,false 需要绑定
)
