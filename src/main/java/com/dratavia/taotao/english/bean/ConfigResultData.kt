/*
 * Carries two button names, an integer showType and a page URL, all declared non-null.
 */
package com.dratavia.taotao.english.bean

data class ConfigResultData(var firstButtonName: String,
                            var secondButtonName: String,
                            var showType: Int,
                            var pageShowURL: String)
