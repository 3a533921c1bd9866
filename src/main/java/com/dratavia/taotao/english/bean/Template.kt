/*
 * Holds one configuration record: mostly integer flags, plus nullable update URL and update info,
 * string lists and an optional replay config, all mutable.
 */
package com.dratavia.taotao.english.bean

/**
 * Only minor_course_open, minor_course_open2 and open_course_open default to 0, so every other
 * argument must be passed when constructing.
 */
data class Template(
        var code: Int,
        var wechat_on: Int,
        var recording_screen:Int,
        var force_update:Int,
        var minor_course_open:Int = 0 ,
        var recommend_update:Int,
        var update_url:String?,
        var update_info: UpdateInfo?,
        var bind_weixin_give_lessons:Int,
        var minor_course_open2:Int = 0,
        var main_speech_services:List<String>,
        var open_course_open: Int = 0,
        var open_course_url: String,
        var replay_config: ReplayConfig?,
        var special_instructions:List<String>,
        var ASR_server_judge:Int,
        var parentControl:Int
)
