package com.dratavia.taotao.english.bean

/**
 *
 * 暂停键状态
 *
 * */
data class PauseButtonResult(
        var code: Int,
        var pauseButton: Int
)
