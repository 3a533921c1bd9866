/*
 * Holds image and title strings plus a startTime that may be null.
 */
package com.dratavia.taotao.english.bean

import java.util.Date

data class LessonContent(var image: String,
                         var title: String,
                         var startTime: Date?)
