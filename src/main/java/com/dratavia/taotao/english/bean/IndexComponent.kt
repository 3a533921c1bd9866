package com.dratavia.taotao.english.bean

import java.io.Serializable

/**
 * 首页的组件
 */
data class IndexComponent (
    var type:String,
    var cache:Int,
    var param:String?
): Serializable
