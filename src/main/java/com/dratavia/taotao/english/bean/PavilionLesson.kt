package com.dratavia.taotao.english.bean

import java.io.Serializable

/**
 * 美苗馆
 */
data class PavilionLesson(
		var type: String,
		val banners: ArrayList<BaseLesson>

):Serializable
