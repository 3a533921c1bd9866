package com.dratavia.taotao.english.bean

/**
 * 节点预习
 */
data class NodePreview(
        var previewUrl: String,
        var previewName: String,
        var previewStatus: Boolean) {
}
