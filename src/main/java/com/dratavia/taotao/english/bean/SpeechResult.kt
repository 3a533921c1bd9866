/*
 * Holds one recognition result, a last-result flag, its source and cost.
 */
package com.dratavia.taotao.english.bean

data class SpeechResult
(
        var result: String,
        var isLast: Boolean,
        var wx_session_id:String,
        var from:String,        //识别来源
        var wechatCost:Long     //微信识别耗时
)
