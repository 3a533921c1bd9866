/*
 * Mutable data holder of a message, an integer code and FmLevel groups, each carrying its own
 * Songs list.
 */
package com.dratavia.taotao.english.bean

data class FmPlayList(
		var msg: String,
		var code: Int,
		var data: List<FmLevel>
)
