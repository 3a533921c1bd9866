/*
 * Holds a mutable pair of float coordinates, left and top.
 */
package com.dratavia.taotao.english.bean

data class Position(
        var left: Float,
        var top: Float)
