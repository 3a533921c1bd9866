/*
 * Describes one lesson: its name, picture, level, unit and lesson numbers, type labels, Teacher
 * and target page.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

/**
 * Java serialization of this class also needs the Teacher held in teacher to be Serializable, or
 * it fails at runtime.
 */
data class SystemLesson(
        var systemLessonName: String,
        var description: String,
        var cid: String,
        var lessonPic: String,
        var title: String,
        var unit: Int,
        var lesson: Int,
        var level: Int,
        var lessonType: String,
        var type: String,
        var typeName: String,
        var typeDescription: String,
        var teacher: Teacher,
        var lessonInfo: String,
        var toPage: Int
                     ) : Serializable
