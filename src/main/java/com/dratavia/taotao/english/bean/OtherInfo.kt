package com.dratavia.taotao.english.bean

/**
 * 课产品信息
 * */
data class OtherInfo(
        var external_games: List<ExternalGame>?
)
