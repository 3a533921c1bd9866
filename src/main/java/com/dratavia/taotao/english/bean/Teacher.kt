/*
 * Serializable value holder for a teacher's name, image URL and university.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

data class Teacher(var teacherName: String, var teacherImgURL: String, var teacherUniversity: String) : Serializable
