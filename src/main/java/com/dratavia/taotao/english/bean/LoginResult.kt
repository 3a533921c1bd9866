package com.dratavia.taotao.english.bean

/**
 * Flat login reply: the account fields sit beside code and msg, not inside data.
 */
data class LoginResult(
        var code: Int,
        var msg: String,
        var putaoid: Int,
        var token: String,
        var exist: Boolean,      //ture注册,false 未注册
        var url: String,
        var hasPhoneNum: Boolean, //ture 绑定,false 未绑定
        var showActivityWind: Boolean, //展示活动窗口
        var getCourseUrl: String //活动地址
)
