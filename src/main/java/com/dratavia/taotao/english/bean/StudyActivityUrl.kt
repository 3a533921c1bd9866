/*
 * Wraps a single study activity URL string in a data class.
 */
package com.dratavia.taotao.english.bean

data class StudyActivityUrl(

        var studyActivityUrl: String

)
