/*
 * Wraps configuration as a nested list of Config entries under bizData.
 */
package com.dratavia.taotao.english.bean

data class LessonPathConfig(
        var bizData: List<List<Config>>)
