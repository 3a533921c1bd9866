/*
 * Xiaomi handling: enabling on Android P and above happens only when the activity's
 * isForceBlackOff extension returns true. Disabling below P clears the flags value from the window
 * through the reflective clearExtraFlags method.
 */
package com.dratavia.taotao.english.notch.vendor

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import com.dratavia.taotao.english.extensions.isForceBlackOff
import com.dratavia.taotao.english.notch.core.BaseNotch

class XiaomiNotch : BaseNotch() {

    private val flags = 1792

    override fun applyShortEdgesMode(activity: Activity) {
        if (!isNotchSupported(activity)) {
            return
        }
        super.applyShortEdgesMode(activity)
    }

    override fun disableLegacyNotch(activity: Activity) {
        // Reflection exceptions from getMethod or invoke propagate to the caller of apply.
        val clearExtraFlags = activity.window.javaClass.getMethod(
            "clearExtraFlags",
            Int::class.javaPrimitiveType
        )
        clearExtraFlags.invoke(activity.window, this.flags)
        super.disableLegacyNotch(activity)
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun isNotchSupported(activity: Activity): Boolean {
        return activity.isForceBlackOff()
    }

}
