/*
 * Pairs one name with a list of strings; neither may be null.
 */
package com.dratavia.taotao.english.bean

data class Names(
        var name: String,
        var list: List<String>
)
