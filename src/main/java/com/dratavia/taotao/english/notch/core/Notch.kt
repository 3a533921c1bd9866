/*
 * Contract for turning notch (cutout) use on or off for an activity's window.
 */
package com.dratavia.taotao.english.notch.core

import android.app.Activity

/**
 * Notch-screen APIs.
 */
interface Notch {

    fun apply(activity: Activity, enable: Boolean)

}
