/*
 * Mutable record whose pageURL and level must be non-null, while the other strings may be null.
 */
package com.dratavia.taotao.english.bean

data class HuibenDetails(
        var bookid:String?,
        var picURL:String?,
        var pageURL:String,
        var category:String?,
        var type:String?,
        var level:String,
        var landscape:Boolean
)
