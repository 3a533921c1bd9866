/*
 * Holds a required appointment URL, a nullable lesson URL and a reAppointment flag.
 */
package com.dratavia.taotao.english.bean

data class TrialLesson(var appointmentUrl: String, var lessonUrl: String?, var reAppointment: Boolean)
