/*
 * Mutable float rectangle of x and y position plus width and height, with no checks on their
 * values.
 */
package com.dratavia.taotao.english.bean

data class ImageSize(
    var x:Float,
    var y:Float,
    var width:Float,
    var height:Float
)
