/*
 * Mutable data holder pairing an integer level with a URL string.
 */
package com.dratavia.taotao.english.bean

data class ExperienceInfo(
var level: Int,
var url: String
)
