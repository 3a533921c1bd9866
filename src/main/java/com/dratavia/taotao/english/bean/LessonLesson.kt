/*
 * Wraps a nullable LessonSource with an Int code and nullable msg and from strings.
 */
package com.dratavia.taotao.english.bean

data class LessonLesson(
    var code: Int,
    var msg: String?,
    var lesson: LessonSource?,
    var from: String?)
