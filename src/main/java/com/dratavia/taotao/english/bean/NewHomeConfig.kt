/*
 * Wraps a list of IndexComponent items and is Serializable, so each item must be serializable too.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

data class NewHomeConfig(
        var bizData: List<IndexComponent>
) : Serializable
