/*
 * Holds a lesson URL, an integer isExist value and a message string.
 */
package com.dratavia.taotao.english.bean

data class CTLesson(var url: String, var isExist: Int, var msg: String)
