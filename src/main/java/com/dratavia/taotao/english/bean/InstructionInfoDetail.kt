/*
 * Keeps startDay as a plain string rather than a date type, beside a day count and a logName.
 */
package com.dratavia.taotao.english.bean

data class InstructionInfoDetail (
        var startDay:String,
        var days:Int,
        var logName:String
)
