/*
 * Mutable data holder wrapping a list of Songs with a message string and an integer code.
 */
package com.dratavia.taotao.english.bean

data class FmFavorList(
		var msg: String,
		var data: List<Songs>,
		var code: Int
)
