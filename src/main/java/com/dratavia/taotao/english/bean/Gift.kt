/*
 * Mutable data holder of a level, a list of integer user levels and GiftUnit entries.
 */
package com.dratavia.taotao.english.bean

data class Gift(
		var userLevels: List<Int>,
		var units: List<GiftUnit>,
		var level: Int
)
