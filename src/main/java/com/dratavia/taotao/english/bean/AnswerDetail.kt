/*
 * Holds an interaction type and subject ID with two nullable answer lists.
 */
package com.dratavia.taotao.english.bean

data class AnswerDetail(
        var InteractionType: String,
        var subjectID: String,
        var answers: List<String>?,
        var answer2s: List<String>?)
