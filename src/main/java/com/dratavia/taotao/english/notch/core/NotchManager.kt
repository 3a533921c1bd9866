/*
 * Chooses a Notch implementation by the lowercased manufacturer name and falls back to
 * DefaultNotch for any unlisted maker. Each call builds a new instance and stores it in notch.
 */
package com.dratavia.taotao.english.notch.core

import com.dratavia.taotao.english.notch.device.DeviceInfo
import com.dratavia.taotao.english.notch.vendor.DefaultNotch
import com.dratavia.taotao.english.notch.vendor.HuaweiNotch
import com.dratavia.taotao.english.notch.vendor.OppoNotch
import com.dratavia.taotao.english.notch.vendor.SmartisanNotch
import com.dratavia.taotao.english.notch.vendor.VivoNotch
import com.dratavia.taotao.english.notch.vendor.XiaomiNotch

class NotchManager {

    companion object {

        private var notch: Notch? = null

        fun createNotch(): Notch {
            // Lowercasing makes the match case-insensitive: a device reporting HUAWEI becomes
            // huawei and gets HuaweiNotch.
            val manufacturer = DeviceInfo.getManufacturer().toLowerCase()
            when (manufacturer) {
                COM_SMART_ISAN -> notch = SmartisanNotch()
                COM_HUAWEI -> notch = HuaweiNotch()
                COM_XIAOMI -> notch = XiaomiNotch()
                COM_OPPO -> notch = OppoNotch()
                COM_VIVO -> notch = VivoNotch()
                else -> notch = DefaultNotch()
            }
            // The cast cannot fail, because every when branch has just assigned notch.
            return notch as Notch
        }
    }

}

internal const val COM_HUAWEI = "huawei"
internal const val COM_VIVO = "vivo"
internal const val COM_OPPO = "oppo"
internal const val COM_XIAOMI = "xiaomi"
internal const val COM_SMART_ISAN = "smartisan"
