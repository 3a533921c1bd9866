/*
 * Serializable holder of a nullable type and two mutable lists of BannerDetails entries.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

data class ActivityBanner(
        var type: String?,
        var banners: ArrayList<BannerDetails>,//轮播按钮列表
        var individualityBanners: ArrayList<BannerDetails>)//首页按钮列表
    :Serializable
