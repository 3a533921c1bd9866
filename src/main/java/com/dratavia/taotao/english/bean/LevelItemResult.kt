package com.dratavia.taotao.english.bean

/**
 * data is a nullable list of lists; drataviaData is a flat list that cannot be null.
 */
data class LevelItemResult(var code: Int, var msg: String, var count: Any,  var data: List<List<LevelItem>>?,var drataviaData: List<LevelItem>)
