/*
 * Entry point that picks the device's notch handler through NotchManager and applies enable or
 * disable to the activity.
 */
package com.dratavia.taotao.english.notch

import android.app.Activity
import com.dratavia.taotao.english.notch.core.NotchManager

class NotchScreen {
    companion object {

        fun setNotchEnabled(activity: Activity, enable: Boolean) {
            NotchManager.createNotch().apply(activity, enable)
        }
    }
}
