package com.dratavia.taotao.english.bean

/**
 * 首页的数据结构
 */
data class Home(
        var lesson_prefix:String,
        var homework_prefix:String,
        var code:Int,
        var items:List<HomeItem>
)
