/*
 * Pairs a code and a message with a list of DiscountGoodsData entries.
 */
package com.dratavia.taotao.english.bean

data class DiscountGoodsResult(
        var code: Int,
        var msg: String,
        var data: List<DiscountGoodsData>
)
