/*
 * Adds a string data payload to the same code-and-message pair as CheckResult.
 */
package com.dratavia.taotao.english.bean

data class CodeResult(var code: Int, var msg: String, var data: String)
