/*
 * Groups an unlockable flag with five LessonState values, none of them nullable.
 */
package com.dratavia.taotao.english.bean

data class LessonInfo(
    var unlockable: Boolean,
    var lesson: LessonState,
    var homework: LessonState,
    var report: LessonState,
    var preview: LessonState,
    var gift: LessonState)
