/*
 * Describes one lesson's title, cid, content key, content lines, position, gift image URL and
 * LessonNode.
 */
package com.dratavia.taotao.english.bean

data class LessonSchedule(
        var lessonTitle: String,
        var lessonCid: String,
        var lessonContentKey: String,
        var lessonLocation: Int,
        var lessonContent: List<String>,
        var lessonGiftImgURL: String,
        var lessonNode: LessonNode)
