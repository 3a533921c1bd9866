/*
 * Carries a code and message alongside nullable lesson fields and a non-null residueCourseNum
 * count.
 */
package com.dratavia.taotao.english.bean

data class Lesson(
    var code: Int,
    var msg: String?,
    var title: String?,
    var image: String?,
    var cid: String?,
    var info: LessonInfo?,
    var trial_info: TrialInfo?,
    var residueCourseNum: Int)
