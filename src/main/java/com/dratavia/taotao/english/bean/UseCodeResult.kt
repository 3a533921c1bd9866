/*
 * Wraps a status code, message and a payload of type Data.
 */
package com.dratavia.taotao.english.bean

data class UseCodeResult(var code: Int, var msg: String, var data: Data)
