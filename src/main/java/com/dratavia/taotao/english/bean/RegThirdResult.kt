/*
 * Pairs an integer code and message with a non-null RegThirdResultData payload.
 */
package com.dratavia.taotao.english.bean

data class RegThirdResult(
    var code: Int,
    var msg: String,
    var data: RegThirdResultData
)
