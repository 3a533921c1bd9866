/*
 * Holds a lesson's image URL, name, status flag, star count, lock flag, appointment URL and two
 * Long times, lessonSystime and lessonStartTime.
 */
package com.dratavia.taotao.english.bean

data class NodeLesson(var lessonImgURL: String, var lessonName: String, var lessonStatus: Boolean,
                      var lessonStars: Int, var lessonLocked: Boolean, var lessonSystime: Long,
                      var lessonStartTime: Long, var lessonAppointmentURL: String)
