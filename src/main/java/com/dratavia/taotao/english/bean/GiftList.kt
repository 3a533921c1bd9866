/*
 * Holds a response code, a nullable list of gifts and a completion flag.
 */
package com.dratavia.taotao.english.bean

data class GiftList(
        var code:Int,
        var gift:List<Gift>?,
        var isFinish:Boolean
)
