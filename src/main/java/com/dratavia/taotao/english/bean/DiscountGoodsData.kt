/*
 * Holds one discount goods entry in a mutable data class; prices and ids are Int, both time fields
 * Long.
 */
package com.dratavia.taotao.english.bean

data class DiscountGoodsData(
        var goodsName: String,
        var originalPrice: Int,
        var detail: String,
        var sellPrice: Int,
        var activityEndSecond: Long,
        var sysTimeSecond: Long,
        var discountBuyRecordId: Int,
        var id: Int,
        var isUsed: Int,
        var payUrl: String
)
