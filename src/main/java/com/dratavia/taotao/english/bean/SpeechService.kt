/*
 * Pairs a service name with DrataviaASRParams, which may be null.
 */
package com.dratavia.taotao.english.bean

data class SpeechService(var serverName: String,var params: DrataviaASRParams?)
