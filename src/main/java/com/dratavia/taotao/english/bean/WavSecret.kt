/*
 * Carries an integer code, a string payload and a nullable message.
 */
package com.dratavia.taotao.english.bean

data class WavSecret(var code: Int,var data: String,var message :String?)
