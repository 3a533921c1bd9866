package com.dratavia.taotao.english.bean

/**
 * 选项下标与正确选项下标
 */
data class OpsWords(
        var optionsIndex: List<Int>, // 英语文字反译 选项下标数组
        var rightIndex: Int // 英语文字反译 正确选项下标
) {
}
