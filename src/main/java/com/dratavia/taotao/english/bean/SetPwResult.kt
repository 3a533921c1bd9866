/*
 * Holds an integer code and a non-null message, matching ResetPwResult field for field.
 */
package com.dratavia.taotao.english.bean

data class SetPwResult(
        var code: Int,
        var msg: String)
