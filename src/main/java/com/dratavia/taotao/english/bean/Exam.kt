/*
 * Holds one exam record; finishTime is a String, examId and level are Int.
 */
package com.dratavia.taotao.english.bean

data class Exam(
        var examId: Int,
        var levelShow: String,
        var finishTime: String,
        var levelUrl: String,
        var level: Int,
        var levelAdvice: String
)
