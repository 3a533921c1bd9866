/*
 * Describes one lesson item; lessonText is the only field that may be null.
 */
package com.dratavia.taotao.english.bean

data class LevelItem(var title: String, var cid: String, var image: String, var lock: Boolean,var lessonTag: String,var level: Int,var unit: Int,var lesson: Int, var lessonText: String?)
