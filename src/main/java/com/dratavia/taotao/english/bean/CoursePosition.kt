/*
 * Marks a spot in the course by three integers: level, unit and lesson.
 */
package com.dratavia.taotao.english.bean

data class CoursePosition(
        var level: Int,
        var unit: Int,
        var lesson: Int
)
