/*
 * Holds one level's number, picture URL, lock flag and message, all mutable.
 */
package com.dratavia.taotao.english.bean

data class Level(var level: Int,
                 var levelPicURL: String,
                 var levelLock: Boolean,
                 var levelMsg: String)
