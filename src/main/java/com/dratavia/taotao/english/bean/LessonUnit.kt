/*
 * Mutable record of level, unit number, their defaults and cid, all non-null.
 */
package com.dratavia.taotao.english.bean

data class LessonUnit(
        var level: Int,
        var unitNum: Int,
        var defaultUnit: Int,
        var defaultLevel: Int,
        var cid: String)
