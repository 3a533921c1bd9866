/*
 * Holds a homework item's URL, name, status flag, grape count and lock flag.
 */
package com.dratavia.taotao.english.bean

data class NodeHomework(var homeworkURL: String, var homeworkName: String, var homeworkStatus: Boolean,
                        var homeworkGrapes: Int, var homeworkLocked: Boolean)
