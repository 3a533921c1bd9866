/*
 * Mutable record of an integer level, an integer numbers count, an image string and a name, all
 * non-null.
 */
package com.dratavia.taotao.english.bean

data class Items(
        var level:Int,
        var numbers:Int,
        var image:String,
        var name:String
)
