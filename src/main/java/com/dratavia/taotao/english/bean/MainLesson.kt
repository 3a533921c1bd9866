/*
 * Holds one lesson entry, where lessonContent, stars and trialLesson may be null and every other
 * field must be present.
 */
package com.dratavia.taotao.english.bean

data class MainLesson(
        var lessonContent: LessonContent?,
        var stars: String?,
        var courseId: CoursePosition,                  //判断是否是当前课课程
        var ctLesson: CTLesson,
        //CT教学 FEELING 情景课 其余是互动课
        var type: String,
        var status: LessonStatus,
        var locked: Boolean,
        var lessonTag:String,
        var trialLesson: TrialLesson?

)
