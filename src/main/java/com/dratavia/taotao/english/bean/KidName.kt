/*
 * Holds separate girl and boy lists of Names, plus an integer code and an audioPrefix string.
 */
package com.dratavia.taotao.english.bean

data class KidName(
        var girl:List<Names>,
        var boy:List<Names>,
        var code:Int,
        var audioPrefix:String
)
