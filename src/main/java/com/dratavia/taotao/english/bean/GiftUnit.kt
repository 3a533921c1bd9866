/*
 * Describes one gift unit with its image, level, lessons and finished flag.
 */
package com.dratavia.taotao.english.bean

data class GiftUnit(
        var unit:Int,
        var imageUrl:String,
        var lessons:List<GiftLesson>,
        var level:Int,
        var finish:Boolean
)
