/*
 * Exposes methods that a WebView's JavaScript can call, and hands almost every call to the
 * optional JsBridge page on the main thread. Most methods only post a lambda that calls the page
 * method with the same or a similar name. A few build JSON, play the last recording, or answer the
 * page by calling evalScript on a global JavaScript function. All posted work goes through one
 * main-looper handler, so it runs on the main thread in the order it was posted.
 */
package com.dratavia.taotao.english.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.audio.AudioPlayer
import com.dratavia.taotao.english.audio.XunSpeechManager
import com.dratavia.taotao.english.extensions.md5Hex
import org.json.JSONObject
import java.io.File

/**
 * The page reference is fixed at construction. If it is null, every forwarding call does nothing
 * beyond its logging.
 */
class AndroidInterface(val page: JsBridge?) {
    // JavascriptInterface calls arrive off the main thread; work is posted here
    val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun pingbackASRInfo(value: Float) {
        Logger.i("pingbackASRInfo:$value")
        handler.post {
            val uigst = page?.pendingSendTime()
            val wxsessonid = page?.pendingSessionId()
            JSONObject().put("wx_sesson_id", wxsessonid).put("uigs_t", uigst)
            page?.pingbackASRInfo(value)
        }
    }

    @JavascriptInterface
    fun playVideo(url: String) {
        handler.post {
            page?.playVideo(url)
        }
    }

    @JavascriptInterface
    fun closeH5FromApp() {
        handler.post {
            page?.goBack2()
        }
    }

    @JavascriptInterface
    fun sendGrapes(params: String) {
        Logger.i(params)
        // A params string that is not a JSON object makes this constructor throw on the bridge
        // thread before anything is posted, so getGrapesUrlResult is never called.
        val obj = JSONObject(params)
        obj.put("putaoid", AppConfig.drataviaId)
        // The timestamp is in seconds, not milliseconds: 12345678 ms becomes 12345. The same value
        // goes into both the ts field and the signed string.
        val ts = System.currentTimeMillis() / 1000
        obj.put("ts", ts)
        // The signed string joins channelName, the id (or an empty string when the id is null), ts
        // and channelKey with no separators. For example, name A, id null, ts 12345 and key K give
        // A12345K.
        val str = "${AppConfig.channelName}${AppConfig.drataviaId ?: ""}$ts${AppConfig.channelKey}"
        obj.put("uuid", AppConfig.channelName)
        obj.put("token", AppConfig.token)
        // The sign is the MD5 hex of that string, so changing the order of its parts changes the
        // sign.
        obj.put("sign", str.md5Hex())
        obj.put("from", if (AppConfig.isPad) "taotao_android_pad" else "taotao_android")
        val result = obj.toString()
        Logger.d(result)
        // Only the script evaluation is posted. The JSON was built on the calling thread and is
        // inlined as an object literal argument.
        handler.post {
            page?.evalScript("getGrapesUrlResult($result)")
        }
    }

    @JavascriptInterface
    fun appAudioPlay(params: String) {
        handler.post {
            page?.appAudioPlay(params)
        }
    }

    @JavascriptInterface
    fun appPicbookAudioPlay(params: String) {
        handler.post {
            Logger.i("appPicbookAudioPlay播放音频：$params")
            page?.appPicbookAudioPlay(params)
        }
    }

    @JavascriptInterface
    fun startRecording() {
        handler.post {
            Logger.i("startRecording")
        }
    }

    @JavascriptInterface
    fun appPlayRecord() {
        // Playback starts 500 ms after the call rather than at once.
        handler.postDelayed({
            Logger.i("绘本 开始播放录音")
            // Plays whatever file the speech manager reports as its audio path at the moment the
            // delayed task runs.
            val fileWavPath = File(XunSpeechManager.instance.audioPath)
            AudioPlayer.instance.playFile(fileWavPath, true, onComplete = {
                Logger.i("停止播放录音")
                handler.post {
                    // Both player callbacks post back to the handler, so the page scripts run on
                    // the main thread.
                    page?.evalScript("appPlayRecordCallback()")
                }
            }, onPrepared = { value ->
                Logger.i("appPlayRecord:$value")
                handler.post {
                    // The prepared value is placed inside double quotes in the script, followed by
                    // an empty second argument.
                    page?.evalScript("appStartPlayAudioCallback(\"$value\",\"\")")
                }
            })
        }, 500)
    }

    @JavascriptInterface
    fun stopRecording() {
        // Posts an empty task, so this call has no effect.
        handler.post { }
    }

    @JavascriptInterface
    fun startIFlyRecording(params: String) {
        handler.post {
            page?.startIFlyRecording(params)
        }
    }

    @JavascriptInterface
    fun stopIFlyRecording() {
        Logger.i("绘本：stopIFlyRecording")
        // Posts a shared singleton task that calls the speech manager's handleTimeout.
        // stopPicbookRecording posts a task that does the same thing.
        handler.post(StopIFlyRecordingTask)
    }

    @JavascriptInterface
    fun gotoLesson() {
        handler.post {
            page?.gotoLesson()
        }
    }

    @JavascriptInterface
    fun reload(url: String) {
        handler.post {
            page?.reload(url)
        }
    }

    @JavascriptInterface
    fun appAudioStop(url: String) {
        Logger.i("绘本：appAudioStop $url")
        handler.post {
            page?.appAudioStop(url)
        }
    }

    @JavascriptInterface
    fun appAudioPause(url: String) {
        Logger.i("绘本：appAudioPause $url")
        handler.post {
            page?.appAudioPause(url)
        }
    }

    @JavascriptInterface
    fun appAudioGoOnPlay(url: String) {
        Logger.i("绘本：appAudioGoOnPlay $url")
        handler.post {
            page?.appAudioGoOnPlay(url)
        }
    }

    @JavascriptInterface
    fun startPicbookRecording(p: String) {
        Logger.i("绘本：startPicbookRecording $p")
        handler.post {
            page?.startPicbookRecording(p)
        }
    }

    @JavascriptInterface
    fun stopPicbookRecording() {
        handler.post(StopPicbookRecordingTask)
    }

    @JavascriptInterface
    fun appStopRecord() {
        // Stops the shared audio player through a singleton task run on the main thread.
        handler.post(StopRecordTask)
    }

    @JavascriptInterface
    fun weChatShare(o: String) {
        Logger.i("绘本：weChatShare$o")
        handler.post {
            page?.weChatShare(o)
        }
    }

    @JavascriptInterface
    fun sendMainLessonUrl(json: String) {
        Logger.i("绘本：sendMainLessonUrl:\n$json")
        handler.post {
            // Uses the same replayLesson target as callReplayPage; the two calls differ only in
            // the false flag.
            page?.replayLesson(json, false)
        }
    }

    @JavascriptInterface
    fun callReplayPage(url: String) {
        Logger.i(url)
        handler.post {
            page?.replayLesson(url, true)
        }
    }

    @JavascriptInterface
    fun wxPay(params: String) {
        handler.post {
            page?.wxPay(params)
        }
    }

    @JavascriptInterface
    fun padPaySuccess() {
        handler.post {
            page?.padPaySuccess()
        }
    }

    @JavascriptInterface
    fun openWechat(message: String) {
        handler.post {
            page?.openWechat(message)
        }
    }

    @JavascriptInterface
    fun hiddenBackButton() {
        Logger.i("hiddenBackButton")
        handler.post {
            page?.hiddenBackButton()
        }
    }

    @JavascriptInterface
    fun showBackButton() {
        handler.post {
            page?.showBackButton()
        }
    }

    @JavascriptInterface
    fun log() {
        println("-===================被调用啦=================-")
    }

    @JavascriptInterface
    fun appLoadingStart() {
        handler.post {
            page?.appLoadingStart()
        }
    }

    @JavascriptInterface
    fun appLoadingEnd() {
        handler.post {
            page?.closePage()
        }
    }

    @JavascriptInterface
    fun getAppHasWeixin(): Int {
        // Unlike most methods, this answers synchronously on the bridge thread. It returns 0 when
        // no WeChat API is set or the app is not installed, and 1 otherwise.
        val wxApi = AppConfig.wxApi
        return if (wxApi == null || !wxApi.isWXAppInstalled) 0 else 1
    }

    @JavascriptInterface
    fun bookingSuccess() {
        handler.post {
            page?.bookingSuccess()
        }
    }

    @JavascriptInterface
    fun getCidFromApp() {
        Logger.i("getCidFromApp")
        handler.post {
            page?.getCidFromApp()
        }
    }

    @JavascriptInterface
    fun openNewWebviewPage(data: String) {
        handler.post {
            page?.openNewWebviewPage(data)
        }
    }

    @JavascriptInterface
    fun saveImageToPhotosAlbum(data: String) {
        handler.post {
            page?.saveImageToPhotosAlbum(data)
        }
    }

    @JavascriptInterface
    fun getUserInfo() {
        handler.post {
            // String templates turn a missing user or field into the text null, so the page always
            // receives both the name and image keys.
            page?.evalScript("sendClientResult(${JSONObject().put("name", "${AppConfig.user?.eng_name}").put("image", "${AppConfig.user?.photo}")})")
        }
    }

    @JavascriptInterface
    fun getAppVersion() {
        handler.post {
            // The reply is a fixed version string written into the script.
            page?.evalScript("sendAppVersion('1.0.0')")
        }
    }

    @JavascriptInterface
    fun toLogin(phone: String, code: String, country: String, source: String) {
        handler.post {
            // An empty source falls back to the install channel before it reaches the page.
            page?.toLogin(phone, code, country, source.ifEmpty { AppConfig.installChannel })
        }
    }

    @JavascriptInterface
    fun appLogin() {
        handler.post {
            page?.appLogin()
        }
    }

    @JavascriptInterface
    fun pickUp(params: String) {
        handler.post {
            page?.pickUp(params)
        }
    }

    @JavascriptInterface
    fun gotoCourseDetail(params: String) {
        handler.post {
            page?.gotoCourseDetail(params)
        }
    }

    @JavascriptInterface
    fun launchMiniProgram(path: String) {
        handler.post {
            page?.launchMiniProgram(path)
        }
    }
}
