/*
 * Holds levels, lessons as IntArray entries, units, a code and msg; msg is the only field that may
 * be null.
 */
package com.dratavia.taotao.english.bean

data class CourseList(
        var levels :Int,
        var lessons :List<IntArray>,
        var code :Int,
        var units:List<Int>,
        var msg:String?
)
