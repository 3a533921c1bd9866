/*
 * Wraps a code and message with an untyped count; data may be null, so check it first.
 */
package com.dratavia.taotao.english.bean

data class LevelContentResult(var code: Int, var msg: String, var count: Any, var data: List<LevelContent>?)
