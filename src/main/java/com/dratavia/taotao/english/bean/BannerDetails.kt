/*
 * Serializable banner entry whose two URLs and landscape flag must always be supplied, while type
 * and title may be null.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

/**
 * The last six fields have defaults (null, or 0 for level), so callers may omit them.
 */
data class BannerDetails (
        var pageURL: String,
        var picURL: String,
        var type: String?, //类型
        var title: String?,
        var landscape: Boolean,//是否是横屏true 横屏，false 竖屏
        var content: String? = null,  //活动内容
        var sellPriceText: String? = null, //销售价格
        var originalPriceText: String? = null,//原价
        var cid: String? = null, //服务端商品ID
        var pageType: String? = null, //	课程类型详情
        var level: Int = 0): Serializable
