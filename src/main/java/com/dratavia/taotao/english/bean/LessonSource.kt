/*
 * Holds one lesson's record as a mutable data class, so equality, hashCode, copy and toString are
 * built from all eighteen constructor properties.
 */
package com.dratavia.taotao.english.bean

/**
 * Only jsUrl, startTime, teacherName and coursewareType accept null, so every other property must
 * be given a non-null value when constructing.
 */
data class LessonSource (

        var lesson          : Int,
        var resourceVersion : Int,
        var cid             : String,
        var level           : Int,
        var status          : Int,
        var id              : Int,
        var unit            : Int,
        var jsUrl           : String?,
        var image           : String,
        var loadVideo       : String,
        var version         : String,
        var title           : String,
        var startTime       : Long?,
        var resourceUrl     : String,
        var jsonUrl         : String,
        var headText        : String,
        var teacherName     : String?,
        var coursewareType  : String?

)
