/*
 * Keeps DiscountGoodsData fields other than the ids and isUsed, but constructor order differs:
 * sellPrice comes before detail.
 */
package com.dratavia.taotao.english.bean

data class DiscountGoodsVO(
        var goodsName: String,
        var originalPrice: Int,
        var sellPrice: Int,
        var detail: String,//详情
        var activityEndSecond: Long,
        var sysTimeSecond: Long, //系统时间
        var payUrl: String,//付款
)
