package com.dratavia.taotao.english.bean

/**
 * [上传图片返回数据]
 */
data class UploadResult(var code: Int, var msg: String, var imageUrl: String)
