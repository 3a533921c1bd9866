/*
 * Describes an effect by a type string and a Long duration, both mutable.
 */
package com.dratavia.taotao.english.bean

data class DisappearEffect(
        var type: String,
        var duration: Long
)
