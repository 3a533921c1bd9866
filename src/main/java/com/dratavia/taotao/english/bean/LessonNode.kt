/*
 * Combines a non-null nodeMsg string with five node objects, each of a different type.
 */
package com.dratavia.taotao.english.bean

data class LessonNode(
    var nodeMsg: String,
    var nodeGift: NodeGift,
    var nodePreview: NodePreview,
    var nodeLesson: NodeLesson,
    var nodeHomework: NodeHomework,
    var nodeReport: NodeReport)
