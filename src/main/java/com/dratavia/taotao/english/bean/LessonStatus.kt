/*
 * Groups three non-null integers for preview, lesson and homework.
 */
package com.dratavia.taotao.english.bean

data class LessonStatus(
        var preview: Int,
        var lesson: Int,
        var homework: Int)
