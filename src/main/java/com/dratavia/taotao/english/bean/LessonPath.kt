/*
 * Groups an ordered Node list for one level and unit, keyed by a cid string.
 */
package com.dratavia.taotao.english.bean

data class LessonPath(
        var level: Int,
        var unit: Int,
        var cid: String,
        var nodes: List<Node>)
