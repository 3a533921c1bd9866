/*
 * Describes one song by cover image URL, title, integer level and two identifiers, the string
 * songId and the integer id.
 */
package com.dratavia.taotao.english.bean

data class Song(
        var coverImgUrl: String,
        var title: String,
        var level: Int,
        var songId: String,
        var id: Int)
