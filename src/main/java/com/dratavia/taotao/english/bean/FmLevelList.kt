/*
 * Mutable data holder of an integer code and a list of Items.
 */
package com.dratavia.taotao.english.bean

data class FmLevelList(
		var code: Int,
		var items: List<Items>
)
