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

class AndroidInterface(val activity: JsBridge?) {
    // JavascriptInterface calls arrive off the main thread; work is posted here
    val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun pingbackASRInfo(value: Float) {
        Logger.i("pingbackASRInfo:$value")
        handler.post {
            val uigst = activity?.pendingSendTime()
            val wxsessonid = activity?.pendingSessionId()
            JSONObject().put("wx_sesson_id", wxsessonid).put("uigs_t", uigst)
            activity?.pingbackASRInfo(value)
        }
    }

    @JavascriptInterface
    fun playVideo(url: String) {
        handler.post {
            activity?.playVideo(url)
        }
    }

    @JavascriptInterface
    fun closeH5FromApp() {
        handler.post {
            activity?.goBack2()
        }
    }

    @JavascriptInterface
    fun sendGrapes(params: String) {
        Logger.i(params)
        val obj = JSONObject(params)
        obj.put("putaoid", AppConfig.drataviaId)
        val ts = System.currentTimeMillis() / 1000
        obj.put("ts", ts)
        val str = "${AppConfig.channelName}${AppConfig.drataviaId ?: ""}$ts${AppConfig.channelKey}"
        obj.put("uuid", AppConfig.channelName)
        obj.put("token", AppConfig.token)
        obj.put("sign", str.md5Hex())
        obj.put("from", if (AppConfig.isWxRegistered) "taotao_android_pad" else "taotao_android")
        val result = obj.toString()
        Logger.d(result)
        handler.post {
            activity?.evalScript("getGrapesUrlResult($result)")
        }
    }

    @JavascriptInterface
    fun appAudioPlay(params: String) {
        handler.post {
            activity?.appAudioPlay(params)
        }
    }

    @JavascriptInterface
    fun appPicbookAudioPlay(params: String) {
        handler.post {
            Logger.i("appPicbookAudioPlay播放音频：$params")
            activity?.appPicbookAudioPlay(params)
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
        handler.postDelayed({
            Logger.i("绘本 开始播放录音")
            val fileWavPath = File(XunSpeechManager.instance.audioPath)
            AudioPlayer.instance.playFile(fileWavPath, true, onComplete = {
                Logger.i("停止播放录音")
                handler.post {
                    activity?.evalScript("appPlayRecordCallback()")
                }
            }, onProgressBar = { value ->
                Logger.i("appPlayRecord:$value")
                handler.post {
                    activity?.evalScript("appStartPlayAudioCallback(\"$value\",\"\")")
                }
            })
        }, 500)
    }

    @JavascriptInterface
    fun stopRecording() {
        handler.post { }
    }

    @JavascriptInterface
    fun startIFlyRecording(params: String) {
        handler.post {
            activity?.startIFlyRecording(params)
        }
    }

    @JavascriptInterface
    fun stopIFlyRecording() {
        Logger.i("绘本：stopIFlyRecording")
        handler.post(StopIFlyRecordingTask)
    }

    @JavascriptInterface
    fun gotoLesson() {
        handler.post {
            activity?.gotoLesson()
        }
    }

    @JavascriptInterface
    fun reload(url: String) {
        handler.post {
            activity?.reload(url)
        }
    }

    @JavascriptInterface
    fun appAudioStop(url: String) {
        Logger.i("绘本：appAudioStop $url")
        handler.post {
            activity?.appAudioStop(url)
        }
    }

    @JavascriptInterface
    fun appAudioPause(url: String) {
        Logger.i("绘本：appAudioPause $url")
        handler.post {
            activity?.appAudioPause(url)
        }
    }

    @JavascriptInterface
    fun appAudioGoOnPlay(url: String) {
        Logger.i("绘本：appAudioGoOnPlay $url")
        handler.post {
            activity?.appAudioGoOnPlay(url)
        }
    }

    @JavascriptInterface
    fun startPicbookRecording(p: String) {
        Logger.i("绘本：startPicbookRecording $p")
        handler.post {
            activity?.startPicbookRecording(p)
        }
    }

    @JavascriptInterface
    fun stopPicbookRecording() {
        handler.post(StopPicbookRecordingTask)
    }

    @JavascriptInterface
    fun appStopRecord() {
        handler.post(StopRecordTask)
    }

    @JavascriptInterface
    fun weChatShare(o: String) {
        Logger.i("绘本：weChatShare$o")
        handler.post {
            activity?.weChatShare(o)
        }
    }

    @JavascriptInterface
    fun sendMainLessonUrl(json: String) {
        Logger.i("绘本：sendMainLessonUrl:\n$json")
        handler.post {
            activity?.replayLesson(json, false)
        }
    }

    @JavascriptInterface
    fun callReplayPage(url: String) {
        Logger.i(url)
        handler.post {
            activity?.replayLesson(url, true)
        }
    }

    @JavascriptInterface
    fun wxPay(params: String) {
        handler.post {
            activity?.wxPay(params)
        }
    }

    @JavascriptInterface
    fun padPaySuccess() {
        handler.post {
            activity?.padPaySuccess()
        }
    }

    @JavascriptInterface
    fun openWechat(message: String) {
        handler.post {
            activity?.openWechat(message)
        }
    }

    @JavascriptInterface
    fun hiddenBackButton() {
        Logger.i("hiddenBackButton")
        handler.post {
            activity?.hiddenBackButton()
        }
    }

    @JavascriptInterface
    fun showBackButton() {
        handler.post {
            activity?.showBackButton()
        }
    }

    @JavascriptInterface
    fun log() {
        println("-===================被调用啦=================-")
    }

    @JavascriptInterface
    fun appLoadingStart() {
        handler.post {
            activity?.appLoadingStart()
        }
    }

    @JavascriptInterface
    fun appLoadingEnd() {
        handler.post {
            activity?.closePage()
        }
    }

    @JavascriptInterface
    fun getAppHasWeixin(): Int {
        val wxApi = AppConfig.wxApi
        return if (wxApi == null || !wxApi.isWXAppInstalled) 0 else 1
    }

    @JavascriptInterface
    fun bookingSuccess() {
        handler.post {
            activity?.bookingSuccess()
        }
    }

    @JavascriptInterface
    fun getCidFromApp() {
        Logger.i("getCidFromApp")
        handler.post {
            activity?.getCidFromApp()
        }
    }

    @JavascriptInterface
    fun openNewWebviewPage(data: String) {
        handler.post {
            activity?.openNewWebviewPage(data)
        }
    }

    @JavascriptInterface
    fun saveImageToPhotosAlbum(data: String) {
        handler.post {
            activity?.saveImageToPhotosAlbum(data)
        }
    }

    @JavascriptInterface
    fun getUserInfo() {
        handler.post {
            activity?.evalScript("sendClientResult(${JSONObject().put("name", "${AppConfig.user?.eng_name}").put("image", "${AppConfig.user?.photo}")})")
        }
    }

    @JavascriptInterface
    fun getAppVersion() {
        handler.post {
            activity?.evalScript("sendAppVersion('1.0.0')")
        }
    }

    @JavascriptInterface
    fun toLogin(phone: String, code: String, country: String, source: String) {
        handler.post {
            activity?.toLogin(phone, code, country, source.ifEmpty { AppConfig.version })
        }
    }

    @JavascriptInterface
    fun appLogin() {
        handler.post {
            activity?.appLogin()
        }
    }

    @JavascriptInterface
    fun pickUp(params: String) {
        handler.post {
            activity?.pickUp(params)
        }
    }

    @JavascriptInterface
    fun gotoCourseDetail(params: String) {
        handler.post {
            activity?.gotoCourseDetail(params)
        }
    }

    @JavascriptInterface
    fun launchMiniProgram(path: String) {
        handler.post {
            activity?.launchMiniProgram(path)
        }
    }
}
