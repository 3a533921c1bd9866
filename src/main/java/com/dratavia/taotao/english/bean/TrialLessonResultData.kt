/*
 * Carries a nullable cid, a trial URL and a landscape flag.
 */
package com.dratavia.taotao.english.bean

data class TrialLessonResultData(var cid:String?,
                                 var trialURL:String,
                                 var landscape:Boolean
)
