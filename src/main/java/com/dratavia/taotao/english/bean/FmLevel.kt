/*
 * Mutable data holder grouping a list of Songs under one integer level.
 */
package com.dratavia.taotao.english.bean

data class FmLevel(
		var list: List<Songs>,
		var level: Int
)
