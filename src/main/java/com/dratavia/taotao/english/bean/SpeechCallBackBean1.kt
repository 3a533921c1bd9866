package com.dratavia.taotao.english.bean

import java.io.Serializable

/**
 * 语音数据汇报的数据类
 */
data class SpeechCallBackBean1(
        var result: String,         //语音数据
        var isFinish: Boolean,         //是否识别完成  true表示已经识别完成
        var wavPath: String,        //生成音频的路径
        var wechatCost: Long,   //微信语音耗时
        var wx_session_id: String,  //微信识别请求参数
        var from: String,       //语音识别来源
        var errorCode: Int,         //错误码
        var sendTime: Long,         //发送起始时间戳
        var judgeNet: String,       //网络判题反馈
        var networkJudgeCost: Long,    //网络判题耗时
        var requestID: String,      //请求ID
        var first_voice_recevied: Long,      //收到首个语音数据的时间戳
        var ifly_eof: Long,     //讯飞语音结束的时间戳
        var ifly_complated: Long,    //讯飞语音识别完成的时间戳
        var dratavia_call_end: Long,    //调用葡萄语音结束的时间戳
        var dratavia_completed: Long,    //葡萄语音结果之后的时间戳
        var judge_begin: Long,    //判题算法用时起点时间戳
        var judge_completed: Long,    //判题算法用时结束时间戳
        var judge_net_begin: Long,    //网络判题用时起点时间戳
        var judge_net_completed: Long,    //网络判题用时结束时间戳
        var wechat_completed: Long,    //微信语音结果之后的时间戳
        var wechat_call_end: Long    //调用微信语音结束的时间戳

) : Serializable
