/*
 * Carries a single mutable integer, lessonNum, with value equality as a data class.
 */
package com.dratavia.taotao.english.bean

data class Data(
        var lessonNum:Int
)
