/*
 * Pairs a course type's name, description and key with its SubjectDetails entries.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

data class SubjectCourse (
        var typeName: String,
        var typeDescription : String ,
        var type : String ,
        var themeLessons : List<SubjectDetails>
) : Serializable
