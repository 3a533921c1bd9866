/*
 * Groups three integer settings, t_mute, s_mute and wav_mute, into one mutable value.
 */
package com.dratavia.taotao.english.bean

data class ReplayConfig(var t_mute: Int,
                        var s_mute: Int,
                        var wav_mute: Int)
