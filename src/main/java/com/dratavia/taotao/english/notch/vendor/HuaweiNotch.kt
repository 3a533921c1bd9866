/*
 * Huawei handling: below Android P it adds or clears FLAG_NOTCH_SUPPORT through the vendor
 * LayoutParamsEx class, which it reaches by reflection because the class is not in the public SDK.
 * On P and above it defers to the standard cutout modes. Enabling on either path proceeds only
 * when the activity's isNotchHidden extension returns true, while disabling below P runs
 * unconditionally.
 */
package com.dratavia.taotao.english.notch.vendor

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.WindowManager
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.extensions.isNotchHidden
import com.dratavia.taotao.english.notch.core.BaseNotch
import java.lang.reflect.InvocationTargetException

class HuaweiNotch : BaseNotch() {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun enableLegacyNotch(activity: Activity) {
        // Returns before any reflection when the check fails, so nothing is logged in that case.
        if (!isNotchSupported(activity)) {
            return
        }
        val attributes = activity.window.attributes
        try {
            // Wraps the window's current attributes in LayoutParamsEx and calls addHwFlags with
            // the flag. Any reflection failure, such as the class being absent at runtime, is
            // logged and the method returns without further changes.
            val layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx")
            val con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams::class.java)
            val layoutParamsExObj = con.newInstance(attributes)
            val methodAddHwFlags = layoutParamsExCls
                .getMethod("addHwFlags", Int::class.javaPrimitiveType!!)
            methodAddHwFlags.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT)
        } catch (e: ClassNotFoundException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: NoSuchMethodException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: IllegalAccessException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: InstantiationException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: InvocationTargetException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: Exception) {
            Logger.e("hw other Exception")
        }
    }

    override fun disableLegacyNotch(activity: Activity) {
        val attributes = activity.window.attributes
        try {
            // Mirrors enableLegacyNotch but calls clearHwFlags, with the same logging on
            // reflection errors.
            val layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx")
            val con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams::class.java)
            val layoutParamsExObj = con.newInstance(attributes)
            val methodClearHwFlags = layoutParamsExCls
                .getMethod("clearHwFlags", Int::class.javaPrimitiveType!!)
            methodClearHwFlags.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT)
        } catch (e: ClassNotFoundException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: NoSuchMethodException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: IllegalAccessException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: InstantiationException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: InvocationTargetException) {
            Logger.e("hw add notch screen flag api error")
        } catch (e: Exception) {
            Logger.e("hw other Exception")
        }
    }

    override fun applyShortEdgesMode(activity: Activity) {
        if (!isNotchSupported(activity)) {
            return
        }
        super.applyShortEdgesMode(activity)
    }

    /**
     * Delegates to the isNotchHidden extension; its result gates enableLegacyNotch and
     * applyShortEdgesMode but not either disable path.
     */
    private fun isNotchSupported(activity: Activity): Boolean {
        return activity.isNotchHidden()
    }

    companion object {

        /**
         * Bit value passed to both addHwFlags and clearHwFlags.
         */
        const val FLAG_NOTCH_SUPPORT = 0x00010000
    }
}
