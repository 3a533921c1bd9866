/*
 * Groups a result code with TTFB, length, cost and speed values.
 */
package com.dratavia.taotao.english.bean

data class NetSpeed
(
        var code: Int,
        var TTFB: Long,
        var length: Int,
        var cost: Long,
        var speed: Float
)
