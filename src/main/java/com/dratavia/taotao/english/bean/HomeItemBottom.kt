package com.dratavia.taotao.english.bean

/**
 * 首页中bottom元素的数据结构
 */
data class HomeItemBottom(
        var url:String,
        var landscape:Boolean,
        var text:String,
        var itemType:String,
        var locked:Boolean,
        var used:Boolean
)
