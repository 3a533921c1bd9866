/*
 * Reads and writes settings in the private SharedPreferences file named app through a single
 * shared object.
 */
package com.dratavia.taotao.english.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.dratavia.taotao.english.App

/**
 * 基于 SharedPreferences 的存储工具
 */
object PrefsHelper {
    /**
     * Read once when the object is first used, so App.getInstance() must already be set by then.
     */
    private val prefs: SharedPreferences? = App.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * commit writes synchronously and returns whether the write succeeded; the safe calls make the
     * result null if prefs is null.
     */
    @SuppressLint("ApplySharedPref")
    fun putString(key: String, string: String): Boolean? = prefs?.edit()?.putString(key, string)?.commit()

    fun getString(key: String, defValue: String = ""): String? = prefs?.getString(key, defValue)

    /**
     * The !! accessors throw NullPointerException when prefs is null, while putString, getString
     * and putBoolean return null in that case.
     */
    fun getInt(key: String, defValue: Int = 0): Int = prefs!!.getInt(key, defValue)

    fun putLong(key: String, value: Long) = prefs!!.edit().putLong(key, value).commit()

    fun getLong(key: String, defValue: Long = 0): Long = prefs!!.getLong(key, defValue)

    fun putBoolean(key: String, value: Boolean): Boolean? {
        return prefs?.edit()?.putBoolean(key, value)?.commit()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs!!.getBoolean(key, defValue)

}
