package com.dratavia.taotao.english.web

import org.json.JSONException

/**
 * Calls that a web page makes into the app.
 */
interface JsBridge {
    /**
     * These return strings and may throw JSONException, which is declared for Java callers.
     */
    @Throws(JSONException::class)
    fun pendingSendTime(): String?
    @Throws(JSONException::class)
    fun pendingSessionId(): String?

    /**
     * 网页通过调用本方法关闭webview
     */
    fun closePage()

    /**
     * 绘本录音评测，结束后上传录音
     */
    fun startPicbookRecording(params: String)

    fun launchMiniProgram(params: String)

    /**
     * 将外部的返回键触发，让页面返回，如果已经是顶层页，直接退出
     */
    fun goBack2()

    /**
     * 讯飞录音评测，结果回传网页
     */
    fun startIFlyRecording(answer: String)

    fun getCidFromApp()

    fun appLogin()

    /**
     * 重新加载网页，地址为空时加载出错的页面
     */
    fun reload(url: String)


    /**
     * 暂停播放音频
     */
    fun appAudioPause(url: String)

    fun appPicbookAudioPlay(url: String)
    /**
     * 统计领取位置，打开生日页
     */
    fun pickUp(params: String)

    fun playVideo(url: String)

    /**
     * 预约成功，不做处理
     */
    fun bookingSuccess()



    /**
     * 手机号登录
     */
    fun toLogin(phone: String, code: String, country: String, source: String)

    /**
     * 播放音频，进度回传网页
     */
    fun appAudioPlay(url: String)

    /**
     * 不做处理
     */
    fun gotoCourseDetail(params: String)

    fun appLoadingStart()

    fun gotoLesson()

    fun appAudioGoOnPlay(url: String)

    fun padPaySuccess()

    fun appAudioStop(url: String)

    /**
     * Fetches the page's lesson (from the JSON's courseUrl, or from data itself when isUrl) and
     * plays it in ReplayActivity.
     */
    fun replayLesson(data: String, isUrl: Boolean)

    /**
     * Copies the message to the clipboard and opens WeChat.
     */
    fun openWechat(message: String)

    /**
     *
     * 分享链接或图片到微信
     */
    fun weChatShare(params: String)

    fun wxPay(params: String)

    /**
     *
     * 上传评测录音和分数
     */
    fun pingbackASRInfo(score: Float)

    fun evalScript(script: String)

    fun hiddenBackButton()
    /**
     * Hide and show the title bar's back button.
     */
    fun showBackButton()

    fun openNewWebviewPage(params: String)

    fun saveImageToPhotosAlbum(params: String)

}
