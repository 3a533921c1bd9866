/*
 * Pairs an integer code with a non-null list of LessonItem entries.
 */
package com.dratavia.taotao.english.bean

data class LessonVideos(
        var code: Int,
        var lessons: List<LessonItem>)
