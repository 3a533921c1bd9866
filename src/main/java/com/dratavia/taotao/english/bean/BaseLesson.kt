/*
 * Serializable lesson entry: page URL and type are required, picture URL and title nullable.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

data class BaseLesson(
        var pageURL: String,
        var picURL: String?,
        var type: String,
        var title: String?,
        var landscape: Boolean)
    :Serializable
