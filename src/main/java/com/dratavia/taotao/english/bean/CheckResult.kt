/*
 * Carries an integer code and a message, with equals and copy generated by the data class.
 */
package com.dratavia.taotao.english.bean

data class CheckResult(var code: Int, var msg: String)
