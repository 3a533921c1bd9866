/*
 * Pairs a video URL with a version string; both are mutable.
 */
package com.dratavia.taotao.english.bean

data class VideoInfo(var url: String, var version: String) {
}
