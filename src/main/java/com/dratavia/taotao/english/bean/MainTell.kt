/*
 * Holds one unit at a level, with its lessons and counts of total, learned, available and
 * remaining lessons; no field is nullable.
 */
package com.dratavia.taotao.english.bean

data class MainTell(
        var unit_name: String,
        var code: Int,
        var lessons: List<MainLesson>,
        var level: Int,
        var unit: Int,
        var LessonNum: Int,
        var learnLessonNum: Int,//已学课程数
        var availableLessonNum: Int, //可以学习的课程
        var residueCourseNum: Int  //剩余可以学课程数

)
