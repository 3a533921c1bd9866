/*
 * Holds one themed lesson package's pictures, lesson counts, prices, titles and page link.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

/**
 * Implements Serializable because a SubjectCourse can only be serialized if every entry in its
 * themeLessons list can be.
 */
data class SubjectDetails (
        var bigPicURL: String? ,
        var padPicURL: String? ,
        var smallPicURL: String? ,
        var allLessonNum : Int ,
        var learnLessonNum : Int ,
        var sellPrice: Float ,
        var originalPrice: Float ,
        var engTitle: String? ,
        var chiTitle: String? ,
        var status: Int ,
        var picshowType: Int ,
        var pageURL: String ,
        var landscape : Boolean ,
        var level: Int ,
        var unit: Int
    ) : Serializable
