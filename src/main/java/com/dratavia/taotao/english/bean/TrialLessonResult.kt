/*
 * Holds a response's status code, message and trial-lesson payload, all mutable.
 */
package com.dratavia.taotao.english.bean

data class TrialLessonResult(
        var code:Int,
        var msg:String,
        var data:TrialLessonResultData
)
