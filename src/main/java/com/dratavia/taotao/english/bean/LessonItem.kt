/*
 * Holds three non-null strings: a cid, a videoListUrl and a title.
 */
package com.dratavia.taotao.english.bean

data class LessonItem(var cid: String, var videoListUrl: String, var title: String)
