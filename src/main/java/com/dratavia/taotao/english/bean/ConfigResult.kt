/*
 * Wraps a ConfigResultData payload together with an integer code and a message string.
 */
package com.dratavia.taotao.english.bean

data class ConfigResult(var code: Int, var msg: String, var data: ConfigResultData)
