/*
 * Mutable record of a level's id, title, intro URL and lesson, word and sentence counts.
 */
package com.dratavia.taotao.english.bean

data class LevelContent(var id: Int,var level: Int,var title: String,var lessonNum: Int,var wordNum: Int,var sentenceNum:Int,var introUrl:String)
