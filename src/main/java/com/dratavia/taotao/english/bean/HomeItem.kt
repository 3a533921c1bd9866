package com.dratavia.taotao.english.bean

/**
 * 首页中单个item的数据结构
 */
data class HomeItem(
        var type:String,
        var cid:String,
        var bottoms:List<HomeItemBottom>,
        var lessonContent:LessonContent?,
        var courseId:CoursePosition,
        var status:LessonStatus,
        var pos:Int,
        var tag:String,
        var lessonTag:String,
        var url:String?,
        var unlockable:Boolean,
        var trialInfo:TrialInfo?,
        var residueCourseNum:Int,
        var discountGoodsVO:DiscountGoodsVO?
)
