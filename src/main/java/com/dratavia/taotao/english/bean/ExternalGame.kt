/*
 * Mutable data holder of four strings, including separate pad and phone URLs, plus two boolean
 * flags.
 */
package com.dratavia.taotao.english.bean

data class ExternalGame(var sceneIndexAfter:String,
						var pad_url: String,
						var phone_url: String,
						var hasShow: Boolean,
						var url: String,
						var isReady: Boolean)
