package com.dratavia.taotao.english.bean

/**
 * 这个是 课程 网络获取Banner的实体
 */
data class PathWebBiz(
        var type: String,
        var pageURL: String,
        var landscape: Boolean,
        var voiceAuth: Boolean) {
}
