/*
 * Carries a nullable answer list alongside a non-null ASR string list.
 */
package com.dratavia.taotao.english.bean

data class ASRParams(
        var answers: List<String>?,
        var AsrList: List<String>)
