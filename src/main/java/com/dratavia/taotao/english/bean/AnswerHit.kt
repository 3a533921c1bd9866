/*
 * Pairs a word with an integer hit value; no range is enforced.
 */
package com.dratavia.taotao.english.bean

data class AnswerHit(
        var word: String,
        var hit: Int)
