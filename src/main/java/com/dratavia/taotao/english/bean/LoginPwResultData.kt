/*
 * Holds only putaoid and token, with no exist or hasPhoneNum flag.
 */
package com.dratavia.taotao.english.bean

data class LoginPwResultData (

        var putaoid: Int,
        var token: String
)
