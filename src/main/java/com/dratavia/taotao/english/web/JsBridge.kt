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
    fun getUserInfo(): String?
    @Throws(JSONException::class)
    fun getDeviceInfo(): String?

    /**
     * 网页通过调用本方法关闭webview
     */
    fun closePage()

    /**
     * 加载一个js文件
     */
    fun loadScript(path: String)

    fun notifyResult(key: String)

    /**
     * 将外部的返回键触发，让页面返回，如果已经是顶层页，直接退出
     */
    fun goBack2()

    /**
     * 播放铃声
     */
    fun playAudio(url: String)

    fun pauseMedia()

    fun resumeMedia()

    /**
     * 停止播放铃声
     */
    fun stopAudio(url: String)


    /**
     * 临时保存网页中的数据
     */
    fun saveData(data: String)

    fun showToast(msg: String)
    /**
     * 显示一个原声的对话框
     */
    fun showDialog(message: String)

    fun openUrl(url: String)

    /**
     * 让webview滚动到顶部
     */
    fun scrollToTop()



    /**
     * 调用微信分享
     */
    fun showShareDialog(adUrl: String, title: String, details: String, imageUrl: String)

    /**
     * 复制文字到剪贴板
     */
    fun copyText(text: String)

    /**
     * 将webapp中的cookie设置到webview中
     */
    fun setCookie(cookie: String)

    fun refresh()

    fun reload()

    fun showKeyboard(id: String)

    fun hideKeyboard()

    fun setPageTitle(title: String)

    /**
     * 设置按钮状态: fetches the page's lesson (from the JSON's courseUrl, or from id itself when
     * enabled) and plays it in ReplayActivity.
     */
    fun setEnabledState(id: String, enabled: Boolean)

    /**
     * Takes the interval as a String, not a number.
     */
    fun vibrate(interval: String)

    /**
     *
     * 通过url下载文件
     */
    fun downloadFile(url: String)

    fun uploadFile(id: String)

    /**
     *
     * 通过js控制播放器速度
     */
    fun setPlaybackRate(value: Float)

    fun evalScript(script: String)

    fun startRecording()
    /**
     * Neither starting nor stopping takes an argument.
     */
    fun stopRecording()

    fun playVideo(videoId: String)

    fun openApp(pkg: String)

}
