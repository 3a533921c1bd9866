/*
 * Mutable trial record: three Long time values, an Int status, and nullable appointmentUrl and
 * tag.
 */
package com.dratavia.taotao.english.bean

data class TrialInfo(var startTime: Long, var endTime: Long, var currentTime: Long, var status: Int, var appointmentUrl: String?, var tag: String?)
