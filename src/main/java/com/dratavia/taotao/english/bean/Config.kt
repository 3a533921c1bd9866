/*
 * Holds two string fields, type and cid, in a mutable data class.
 */
package com.dratavia.taotao.english.bean

data class Config(var type: String, var cid: String)
