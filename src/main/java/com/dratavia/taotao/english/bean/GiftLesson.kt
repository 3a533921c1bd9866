/*
 * Mutable data holder for a lesson number, an image URL, an image id and a locked flag.
 */
package com.dratavia.taotao.english.bean

data class GiftLesson(
		var lesson: Int,
		var imageUrl: String,
		var locked: Boolean,
		var imageId: Int
)
