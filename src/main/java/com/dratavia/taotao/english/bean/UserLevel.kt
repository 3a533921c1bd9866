/*
 * Holds a level with its advice as a list of string-to-integer maps.
 */
package com.dratavia.taotao.english.bean

data class UserLevel(var level: Int, var levelAdvice: List<Map<String, Int>>, var levelString: String,
                     var residueCourseNum: Int, var levelUrl: String) {}
