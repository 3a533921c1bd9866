/*
 * Carries one lesson order's goods, prices, payment link and time values.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

/**
 * Serializable lets instances pass through Java object serialization.
 */
data class LessonOrder(
        var type: String,
        var goodsName: String,
        var sellPrice: Float,
        var originalPrice: Float,
        var sysTime: Long,
        var payURL: String,
        var goodsId: Int,
        var expireTime: Long) : Serializable
