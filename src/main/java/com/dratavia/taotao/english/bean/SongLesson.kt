/*
 * Groups a list of Song entries under a single string type.
 */
package com.dratavia.taotao.english.bean

data class SongLesson(
        var type: String,
        var song: List<Song>)
