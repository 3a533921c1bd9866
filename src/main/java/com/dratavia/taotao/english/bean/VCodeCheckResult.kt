/*
 * Pairs a numeric result code with a message for one check.
 */
package com.dratavia.taotao.english.bean

data class VCodeCheckResult(var code: Int, var msg: String) {}
