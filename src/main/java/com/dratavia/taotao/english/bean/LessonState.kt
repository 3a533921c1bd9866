/*
 * Mutable lesson state record in which stars, startTime and grapes may be null.
 */
package com.dratavia.taotao.english.bean

data class LessonState(
        var locked: Boolean,
        var stars: Int?,
        var startTime: Long?,
        var url: String,
        var used: Boolean,
        var grapes: String?)
