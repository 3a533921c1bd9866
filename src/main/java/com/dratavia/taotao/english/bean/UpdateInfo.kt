/*
 * Holds update details: image, title, content, URL, and force-update and need-update flags.
 */
package com.dratavia.taotao.english.bean

data class UpdateInfo(
        var image: String,
        var title: String,
        var content: String,
        var update_url: String,
        var isForceUpdate: Boolean,
        var needToUpdate: Boolean)
