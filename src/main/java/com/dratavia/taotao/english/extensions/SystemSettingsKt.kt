/*
 * Reads device display settings, and 0 or a missing key counts as the state being asked about.
 */
package com.dratavia.taotao.english.extensions

import android.content.Context
import android.provider.Settings

fun Context.isNotchHidden(): Boolean {
    // A missing key defaults to 0, so it counts as hidden.
    return Settings.Secure.getInt(contentResolver, "display_notch_status", 0) == 0
}

/**
 * 系统设置force_black是否为关闭状态
 */
fun Context.isForceBlackOff(): Boolean {
    return Settings.Global.getInt(contentResolver, "force_black", 0) == 0
}
