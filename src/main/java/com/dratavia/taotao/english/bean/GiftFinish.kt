/*
 * Mutable data holder with one integer code, which alone decides equality and hashCode.
 */
package com.dratavia.taotao.english.bean

data class GiftFinish(
		var code: Int
)
