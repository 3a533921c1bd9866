/*
 * Reports the device manufacturer string from Build.MANUFACTURER, used for vendor selection.
 */
package com.dratavia.taotao.english.notch.device

import android.os.Build

object DeviceInfo {

    fun getManufacturer():String {
        return Build.MANUFACTURER
    }
}
