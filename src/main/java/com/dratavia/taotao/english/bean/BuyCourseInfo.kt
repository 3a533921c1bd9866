/*
 * Pairs a CoursePosition with an integer remaining count in a mutable data class.
 */
package com.dratavia.taotao.english.bean

data class BuyCourseInfo(var courseId: CoursePosition, var remaining: Int)
