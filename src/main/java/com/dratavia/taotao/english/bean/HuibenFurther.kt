/*
 * Pairs a page URL with a landscape flag; neither field may be null.
 */
package com.dratavia.taotao.english.bean

data class HuibenFurther(
        var pageURL:String,
        var landscape:Boolean
)
