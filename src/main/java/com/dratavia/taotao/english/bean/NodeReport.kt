package com.dratavia.taotao.english.bean

/**
 * 节点报告
 */
data class NodeReport(
        var reportUrl: String,
        var reportName: String,
        var reportStatus: Boolean,
        var reportLocked: Boolean
) {
}
