/*
 * Holds an integer code and a non-null message, the same shape as SetPwResult.
 */
package com.dratavia.taotao.english.bean

data class ResetPwResult(
        var code: Int,
        var msg: String)
