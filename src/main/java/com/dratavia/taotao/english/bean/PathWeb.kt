package com.dratavia.taotao.english.bean

/**
 * 课程网络返回Banner
 */
data class PathWeb(
        var remainCourseNum: Int,
        var residueCourseNum: Int,
        var copyWriter: String,
        var banners: List<PathWebBiz>) {


}
