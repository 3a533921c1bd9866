/*
 * Computes the whole years elapsed from a date to now, the way an age is counted, by comparing
 * year, then month, then day of month.
 */
package com.dratavia.taotao.english.utils

import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date

object DateUtils {

    private val twoDigitFormat = DecimalFormat("00")

    fun yearsSince(date: Date): Int {
        val now = Calendar.getInstance()
        // A date in the future yields 0 rather than a negative count.
        if (now.time.before(date)) {
            return 0
        }
        val nowYear = now.get(Calendar.YEAR)
        val nowMonth = now.get(Calendar.MONTH)
        val nowDay = now.get(Calendar.DAY_OF_MONTH)
        // The same Calendar is reused for the past date once the current fields have been read.
        now.time = date
        val thenYear = now.get(Calendar.YEAR)
        val thenMonth = now.get(Calendar.MONTH)
        val thenDay = now.get(Calendar.DAY_OF_MONTH)

        // Example: the year difference is 14, the months are equal, and the current day 14 comes
        // before day 15, so 13 is returned.
        var diff = nowYear - thenYear
        if (nowMonth > thenMonth) {
            // 已过当年的月份，不减
        } else if (nowMonth < thenMonth) {
            diff--
        } else {
            if (nowDay < thenDay) {
                diff--
            }
        }
        return diff
    }
}
