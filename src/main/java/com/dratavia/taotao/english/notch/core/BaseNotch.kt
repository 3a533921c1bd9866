/*
 * Default notch handling: apply routes to the cutout-mode methods on Android P and above, and to
 * the legacy hooks below it. The legacy hooks do nothing here, so vendor subclasses override them.
 * On P and above, enabling lets the window extend into the cutout on the short edges, and
 * disabling keeps it out.
 */
package com.dratavia.taotao.english.notch.core

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.WindowManager

abstract class BaseNotch : Notch {

    override fun apply(activity: Activity, enable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (enable) {
                applyShortEdgesMode(activity)
            } else {
                applyNeverMode(activity)
            }
        } else {
            if (enable) {
                enableLegacyNotch(activity)
            } else {
                disableLegacyNotch(activity)
            }
        }
    }

    /**
     * To set the window to extend into the cutout area on the short edges of the screen.
     */
    @TargetApi(Build.VERSION_CODES.P)
    protected open fun applyShortEdgesMode(activity: Activity) {
        val attributes = activity.window.attributes
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // Reassigning the attributes is what makes the window apply the changed cutout mode.
        activity.window.attributes = attributes
    }

    /**
     * To set the window to never extend into the cutout area.
     */
    @TargetApi(Build.VERSION_CODES.P)
    protected open fun applyNeverMode(activity: Activity) {
        val attributes = activity.window.attributes
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
        activity.window.attributes = attributes
    }

    protected open fun enableLegacyNotch(activity: Activity) {

    }

    protected open fun disableLegacyNotch(activity: Activity) {

    }

}
