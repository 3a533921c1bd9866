/*
 * Changes the window's status bar: its background color, transparency, fullscreen flags and
 * whether its icons are dark. setStatusBarStyle picks one of four numbered presets and builds on
 * setTransparentStatusBar and setStatusBarDark. setStatusBarDark uses the platform
 * light-status-bar flag on 6.0+, and below that falls back to a reflective Xiaomi or Meizu helper
 * chosen by manufacturer. Those helpers swallow every Throwable, so a device without the hidden
 * fields is left unchanged.
 */
package com.dratavia.taotao.english.extensions

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import java.lang.reflect.Field
import java.util.Locale

/**
 * 设置 MIUI 系统的深色状态栏模式。
 * 通过自定义扩展标志实现深色状态栏文字。
 */
private fun Window.setMiuiDarkMode(isDark: Boolean) {
    try {
        val clazz: Class<*> = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
        val darkModeField: Field = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
        val darkModeFlag = darkModeField.getInt(clazz)
        val extraFlagField = javaClass.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE)
        if (isDark) {
            extraFlagField.invoke(this, darkModeFlag, darkModeFlag)
        } else {
            extraFlagField.invoke(this, 0, darkModeFlag)
        }
    } catch (e: Throwable) {
        // 忽略异常
    }
}

/**
 * 设置 Flyme 系统的深色状态栏模式。
 * 通过反射修改 WindowManager.LayoutParams 的 meizuFlags 实现。
 */
private fun Window.setMeizuDarkMode(isDark: Boolean) {
    try {
        val lp = attributes
        val darkFlag = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
        val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
        darkFlag.isAccessible = true
        meizuFlags.isAccessible = true
        val bit = darkFlag.getInt(null)
        var value = meizuFlags.getInt(lp)
        // Only the dark-icon bit is set or cleared and all other bits are kept; e.g. value 0b0101
        // with bit 0b0010 gives 0b0111 when dark and stays 0b0101 when light.
        value = if (isDark) value or bit else value and bit.inv()
        meizuFlags.setInt(lp, value)
        // Assigning attributes back pushes the modified layout params to the window so the change
        // takes effect.
        attributes = lp
    } catch (e: Throwable) {
        // 忽略异常
    }
}

/**
 * 将当前窗口的状态栏设置为透明。
 * 在支持 SDK 19+ 时通过透明标志与颜色实现；文字颜色不在此处改变。
 */
fun Window.setTransparentStatusBar() = apply {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On 5.0+ the translucent flag added just above is removed again. Instead, the window
            // draws the bar itself in a transparent color while the layout extends beneath it.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
    }
}

/**
 * 根据类型设置状态栏样式：
 * - 1：白色状态栏背景，深色文字（SDK 21+）
 * - 2：透明状态栏，深色文字，布局延伸到状态栏下
 * - 3：全屏
 * - 4：全屏并使用半透明状态栏
 */
fun Window.setStatusBarStyle(context: Context, statusBarType: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Any type other than 1 to 4 leaves the window unchanged.
        when (statusBarType) {
            1 -> {
                // Type 1 does nothing below 5.0, because statusBarColor needs that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    statusBarColor = Color.WHITE
                    setStatusBarDark(true)
                }
            }
            2 -> {
                setTransparentStatusBar()
                setStatusBarDark(true, true)
            }
            3 -> {
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            4 -> {
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }
}

/**
 * 设置状态栏深色模式或默认外观。
 * 在 Android 6.0+ 通过 SDK 标志实现；在更早版本针对小米/魅族进行处理。
 * @param isDarkMode 是否使用深色状态栏（true：深色文字；false：默认文字）
 * @param isFullScreen 是否让布局延伸到状态栏下（仅 Android 6.0+ 生效）
 */
fun Window.setStatusBarDark(isDarkMode: Boolean, isFullScreen: Boolean = false) = apply {
    if (isDarkMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With isFullScreen the layout flags are kept next to the light flag. Without it,
            // assigning only the light flag replaces layout flags set earlier, such as those from
            // setTransparentStatusBar, which is why type 2 passes true.
            decorView.systemUiVisibility = if (isFullScreen) (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE) else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Below 6.0 there is no platform flag, so the lowercased manufacturer string picks a
            // reflective helper.
            when (Build.MANUFACTURER.lowercase(Locale.getDefault())) {
                "xiaomi" -> setMiuiDarkMode(isDarkMode)
                "meizu" -> setMeizuDarkMode(isDarkMode)
                else -> {
                    // 其他厂商/系统：此方法不处理
                }
            }
        }
    } else {
        // 默认文字样式，布局延伸到状态栏下
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
