package com.dratavia.taotao.english.bean

/**
 * 课程级别筛选
 * */
data class PathLevel(
        var levels: List<Level>
) {
}
