/*
 * Hosts an X5 WebView page and acts as the JsBridge behind the page's "android" and "ASRBridge"
 * objects. Page calls become native actions such as audio playback, speech recognition with
 * uploads, payment, sharing, login and screen changes, and results go back by calling global page
 * functions through evalScript. initView starts a 15-second fallback timer and loads the "url"
 * argument; onPageFinished cancels that timer. pendingResult holds the latest recognition result
 * until an upload clears it. players and playerDisposables are keyed by audio address and are
 * emptied in onPause.
 */
package com.dratavia.taotao.english.web

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.telephony.TelephonyManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.LessonLesson
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.audio.AudioManager
import com.dratavia.taotao.english.audio.AudioPlayer
import com.dratavia.taotao.english.audio.XunSpeechManager
import com.dratavia.taotao.english.extensions.launchActivityForResult
import com.dratavia.taotao.english.extensions.launchMiniProgram
import com.dratavia.taotao.english.extensions.requestMediaPermissions
import com.dratavia.taotao.english.extensions.saveImageToGallery
import com.dratavia.taotao.english.extensions.showToast as toast
import com.dratavia.taotao.english.extensions.showLoadingDialog
import com.dratavia.taotao.english.extensions.md5Hex
import com.dratavia.taotao.english.extensions.formattedDate
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.extensions.printDebug
import com.dratavia.taotao.english.extensions.logInfo
import com.dratavia.taotao.english.extensions.showVoiceTip
import com.dratavia.taotao.english.extensions.removeVoiceTip
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.toThumbnail
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.singleactivity.BirthdayActivity
import com.dratavia.taotao.english.singleactivity.ReplayActivity
import com.dratavia.taotao.english.singleactivity.SimpleVideoActivity
import com.dratavia.taotao.english.utils.CosUploader
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.NetworkUtils
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.utils.StorageUtils
import com.dratavia.taotao.english.net.NetUtil
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.tencent.stat.StatService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_x5.*
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.Properties
import java.util.concurrent.TimeUnit
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/** The host activity, which BaseFragment gives as getHostActivity(). */
private val X5WebViewFragment.hostActivity: BaseActivity<*>? get() = getHostActivity()

/**
 * Page calls that need an Activity go through hostActivity, which may be null, and those calls are
 * then skipped.
 */
class X5WebViewFragment : BaseFragment<Action2, BaseActivity<*>>(), JsBridge {

    // The latest recognition result JSON, with sendTime, uigs_t and answer added. pendingSendTime
    // and pendingSessionId read it, and pingbackASRInfo and submitWav set it to null, so one
    // result is uploaded at most once.
    private var pendingResult: JSONObject? = null
    // The course-data fetch in flight; it is disposed when its loading dialog is dismissed.
    private var courseDisposable: Disposable? = null
    // Cached share thumbnail, reused while thumbUrl matches the requested image; it is recycled in
    // onDestroyView.
    private var thumbBitmap: Bitmap? = null
    private var thumbUrl: String? = null
    // The 15-second fallback timer from initView; onPageFinished disposes it.
    private var loadTimeoutDisposable: Disposable? = null
    // Set through setCallback; while it is null, title, back-button and loading updates are
    // dropped.
    private var pageListener: WebLoadingView? = null
    // The URL that last failed in onReceivedError; reload("") loads it again.
    private var defaultUrl: String? = null

    /**
     * 按地址保存的播放器，可同时播放多个音频
     */
    val players: HashMap<String, IjkMediaPlayer> = hashMapOf()
    // The 100 ms progress tickers, under the same keys as players, so stopping or finishing a clip
    // can cancel its ticker.
    private val playerDisposables = HashMap<String, Disposable>()
    // Starts as "0_0_0" and is replaced from the "cid" argument in initView. It is passed to
    // uploads and returned to the page.
    private var cid: String? = "0_0_0"

    override fun launchMiniProgram(params: String) {
        val json = JsonWrapper(params)
        requireContext().launchMiniProgram(json.getString("path"))
    }

    // After the login screen returns through the launchActivityForResult callback, the page is
    // told with appLoginSuccess().
    override fun appLogin() {
        val target = requireActivity()
        val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
        target.launchActivityForResult(loginIntent, null, null) {
            evalScript("appLoginSuccess()")
        }
    }

    // Null when no recognition result is held.
    override fun pendingSendTime(): String? {
            return pendingResult?.getString("uigs_t")
        }
    override fun pendingSessionId(): String?
        = pendingResult?.getString("wx_session_id")

    // The safe call drops scripts when the view reference is null. Results are discarded because
    // the callback is null.
    override fun evalScript(function: String) {
        x5_webview?.evaluateJavascript(function, null)
    }

    // The held result's recording is uploaded with value only when isFinished is 1. The result is
    // cleared either way, so a second call with nothing held does nothing.
    override fun pingbackASRInfo(value: Float) {
        pendingResult?.run {
            val content = this.getString("content")
            val isFinished = this.getInt("isFinished")
            val requestId = this.getString("wx_session_id")
            val timestamp = this.getLong("sendTime")
            val path = this.getString("path")
            val answer = this.getString("answer")
            if (isFinished == 1) {
                context?.run {
                    CosUploader.uploadRecording(
                        path, value, content, answer, requestId, this, cid ?: "",
                        false, false, timestamp = timestamp
                    )
                }
            }
            pendingResult = null
        }
    }

    override fun playVideo(params: String) {
        // Addresses ending in ".mp4" open SimpleVideoActivity and any other address opens
        // ReplayActivity; for example "a.mp4" plays in the simple player and "a.m3u8" plays in the
        // replay screen.
        val targetClz = if (params.endsWith(".mp4"))
            SimpleVideoActivity::class.java
        else
            ReplayActivity::class.java
        val act = requireActivity()
        val loginIntent = Intent(requireActivity(), targetClz)
            .putExtra("url", params)
            .putExtra("guidevideo", false)
        // The page gets playEnd() once the player screen returns.
        act.launchActivityForResult(loginIntent, null, null) {
            evalScript("playEnd()")
        }
    }

    override fun closePage() {
        hostActivity?.finish()
    }

    // Plays through the single shared AudioPlayer. The address is quoted with JSONObject.quote so
    // it is a valid JavaScript string literal in each of the three callbacks.
    override fun appAudioPlay(value1: String) {
        // Playing this one clip marks the host activity's result as RESULT_OK.
        if (value1.endsWith("/source/welldone.mp3")) {
            hostActivity?.setResult(Activity.RESULT_OK)
        }
        Logger.i("appAudioPlay")
        val quotedValue = JSONObject.quote(value1)
        AudioPlayer.instance.playWithProgress(value1, onProgressInterval = {
            evalScript("appPlayingAudioCallback(${quotedValue},${it})")
        }, onComplete = {
            Logger.i("appAudioPlay Finish:" + value1)
            evalScript("appAudioPlayCallback(${quotedValue})")
        }, onPrepared = {
            Logger.i("appAudioPlay: $value1   $it")
            evalScript("appStartPlayAudioCallback(${JSONObject.quote("$it")},${quotedValue})")
        })
    }

    // Each address gets its own IjkMediaPlayer, so several clips can sound at once, unlike
    // appAudioPlay.
    override fun appPicbookAudioPlay(params: String) {
        // The same address played again replaces its earlier player.
        players.remove(params)?.release()
        playerDisposables.remove(params)?.dispose()
        val player = IjkMediaPlayer()
        player.dataSource = params
        player.setOnPreparedListener { med ->
            evalScript("appStartPlayAudioCallback(\"${med.duration / 1000f}\",${JSONObject.quote(med.dataSource)})")
            // The ticker fires at once and then every 100 ms. The filter drops ticks while the
            // player is paused, and observing on the main thread keeps evalScript on the UI
            // thread.
            val disposable = Observable.interval(0, 100, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter {
                        med != null && med.isPlaying
                    }.subscribe {
                        AppConfig.isDebug.printDebug("${med.dataSource} 当前进度：${med.currentPosition / 1000f}")
                        evalScript("appPlayingAudioCallback(${JSONObject.quote(med.dataSource)},${med.currentPosition / 1000f})")
                    }
            playerDisposables[params] = disposable
            med.start()
        }
        // Tells the page the clip ended, then removes and cancels the player and ticker stored
        // under its dataSource and releases the player.
        player.setOnCompletionListener {
            evalScript("appAudioPlayCallback(${JSONObject.quote(it.dataSource)})")
            AppConfig.isDebug.printDebug(it.dataSource + " 结束啦")

            players.remove(it.dataSource)
            playerDisposables[it.dataSource]?.dispose()
            playerDisposables.remove(it.dataSource)

            it.release()
        }
        players[params] = player
        // Preparing is asynchronous; start() and the ticker begin in the prepared listener above.
        player.prepareAsync()

    }

    // The same millisecond timestamp serves as the session id and as sendTime. Null results are
    // ignored. Only a result whose isFinished equals 1 is stored and sent to the page, so partial
    // results are dropped.
    override fun startIFlyRecording(value1: String) {
        val timestamp = System.currentTimeMillis()
        val requestId = timestamp.toString()
        val uigs_t = timestamp.formattedDate().toString()
        XunSpeechManager.instance.startRecognition(value1, wx_session_id = requestId,
            resultCallback = { it ?: return@startRecognition
                it.put("sendTime", timestamp)
                it.put("uigs_t", uigs_t)
                Logger.i("startIFlyRecording：$it")
                if (it["isFinished"] == 1) {
                    it.put("answer", value1)
                    pendingResult = it
                    evalScript("sendResult($it)")
                }
            })

    }

    // Hands cid back to the caller with resultCodeReload, then closes the host.
    override fun gotoLesson() {
        val intent = Intent()
        intent.putExtra("cid", cid)
        hostActivity?.setResult(AppConfig.resultCodeReload, intent)
        hostActivity?.finish()
    }

    // An empty argument reloads defaultUrl, the last failed URL; otherwise the given URL is
    // loaded.
    override fun reload(value1: String) {
        pageListener?.showLoading()
        x5_webview.loadUrl(if (value1.isEmpty()) defaultUrl else value1)
    }

    // Stops the shared AudioPlayer and also the per-address player and ticker under noteId,
    // whichever is playing.
    override fun appAudioStop(noteId: String) {
        AudioPlayer.instance.stop()

        players[noteId]?.stop()
        players[noteId]?.release()
        players.remove(noteId)

        playerDisposables[noteId]?.dispose()
        playerDisposables.remove(noteId)
    }

    // Pauses both the shared player and any per-address player under noteId. Its ticker keeps
    // running but sends nothing while the player is not playing.
    override fun appAudioPause(noteId: String) {
        AudioPlayer.instance.pause()
        players[noteId]?.pause()

    }

    override fun appAudioGoOnPlay(noteId: String) {
        AudioPlayer.instance.resume()
        players[noteId]?.let {
            it.start()
        }
    }

    // Unlike startIFlyRecording, every non-null result, partial ones included, is stored and sent
    // to the page. On a finished result, the recorded file at the result's "path" is uploaded to
    // the "path" given in params.
    override fun startPicbookRecording(params: String) {
        val json = JsonWrapper(params)
        val timestamp = System.currentTimeMillis()
        val requestId = timestamp.toString()
        val uigs_t = timestamp.formattedDate().toString()
        val answer = json.getString("answer")
        val path = json.getString("path")

        XunSpeechManager.instance.startRecognition(answer, wx_session_id = requestId,
            resultCallback = { it ?: return@startRecognition
                it.put("sendTime", timestamp)
                it.put("uigs_t", uigs_t)
                Logger.i("sendResult：$it")
                it.put("answer", answer)
                pendingResult = it
                evalScript("sendResult($it)")
                if (it["isFinished"] == 1) {
                    val wavPath = it.getString("path")
                    submitWav(path, wavPath)
                }
            })
    }

    // Uploads only while a result is held, and clears the result afterwards. A null destination is
    // replaced by a fixed fallback name.
    fun submitWav(actualCosPath: String?, path: String) {
        pendingResult?.run {
            context?.run {
                CosUploader.uploadFile(
                    actualCosPath ?: "0/cospath_is_null.wav"
                    , this, path
                )
            }
            pendingResult = null
        }
    }

    override fun replayLesson(params: String, isUrl: Boolean) {
        // Media permissions are requested before the course data is fetched.
        hostActivity?.requestMediaPermissions {
            openCourseDialog(params, isUrl)
        }
    }

    // With isUrl true, data itself is the course URL. Otherwise data is JSON holding courseUrl,
    // closedInvokeJS and onlyCalledCourseFininshed, which are passed on to openReplay.
    private fun openCourseDialog(data: String, isUrl: Boolean) {
        var url = data
        var closedInvokeJS: String? = null
        var onlyOnFinish = false

        if (!isUrl) {
            val json = JsonWrapper(data)
            url = json.getString("courseUrl").orEmpty()
            closedInvokeJS = json.getString("closedInvokeJS")
            onlyOnFinish = json.getBoolean("onlyCalledCourseFininshed")
        }

        // Dismissing the loading dialog disposes courseDisposable, so cancelling the dialog also
        // cancels the request.
        hostActivity?.let { fragmentActivity ->
            fragmentActivity.showLoadingDialog(onDismiss = {
                courseDisposable?.dispose()
            })?.let { loadingDialog ->
                courseDisposable = NetworkUtils.fetchUrl(url)
                    ?.timeout(2, TimeUnit.SECONDS)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({
                        loadingDialog.getDialog().dismiss()

                        // An empty or null body means no replay data, so only a toast is shown.
                        if (!it.isNullOrEmpty()) {
                            val course = AppConfig.gson.fromJson(
                                it,
                                LessonLesson::class.java
                            )

                            // Permissions are checked again before openReplay, because the
                            // response arrives asynchronously.
                            hostActivity?.requestMediaPermissions {
                                hostActivity?.openReplay(course.lesson, this@X5WebViewFragment, closedInvokeJS, onlyOnFinish)
                            }
                        } else {
                            toast("没有找到该课程的回放数据")
                        }
                    }, {
                        loadingDialog.dismiss()

                        it.printStackTrace()
                        toast("请求失败，请检查网络")
                    })
            }
        }


    }

    // Copies the page's payment fields into a PayReq and sends it through the shared API. The
    // outcome comes back through dispatchIntent as actionWechatPayReturn.
    override fun wxPay(params: String) {
        val json = JsonWrapper(params)
        Logger.d(params)
        val req = PayReq()
        req.appId = json.getString("appid")
        req.partnerId = json.getString("partnerid")
        req.prepayId = json.getString("prepayid")
        req.packageValue = json.getString("packagevalue")
        req.nonceStr = json.getString("noncestr")
        req.timeStamp = json.getString("timestamp")
        req.sign = json.getString("sign")
        req.openId = json.getString("orderId")  //单独用这个字段来传递订单id
        AppConfig.wxApi?.sendReq(req);
    }

    // Does nothing when AppConfig.targetPage is null.
    override fun padPaySuccess() {
        context?.openWeb(AppConfig.targetPage ?: return)
    }

    // The message is copied to the clipboard before the app is opened. If wxApi is null,
    // isWXAppInstalled is null, the else branch runs, and openWXApp is skipped, so neither the
    // toast nor the app appears.
    override fun openWechat(message: String) {
        (context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.run {
            setText(message)
        }

        if (AppConfig.wxApi?.isWXAppInstalled == false) {
            toast("您没有安装微信")
        } else {
            AppConfig.wxApi?.openWXApp()
        }
    }

    override fun hiddenBackButton() {
        pageListener?.hideBackButton() //隐藏标题栏返回按钮
    }

    override fun showBackButton() {
        pageListener?.showBackButton()  //显示标题栏返回按钮
    }

    // A null cid would reach the page as the string "null", because of the string template.
    override fun getCidFromApp() {
        evalScript("getCidResult(${JSONObject.quote("$cid")})")
    }

    // orientation 0 keeps the current orientation: portrait only if the host is portrait now, and
    // landscape when the host is null. 1 means portrait, 2 means landscape, and any other value
    // means portrait. isBlackStatus 1 turns on both full screen and the black status bar.
    override fun openNewWebviewPage(params: String) {
        val json = JsonWrapper(params)
        val orientation = json.getInt("orientation")
        val isBlackStatus = json.getInt("isBlackStatus")

        val isImmerseEnabled = isBlackStatus == 1

        // true 为竖屏
        val requestedOrientation = when (orientation) {
            0 -> hostActivity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> true
            2 -> false
            else -> true
        }

        val url = json.getString("url")
        if (url.isNullOrEmpty()) {
            toast("暂时无法打开")
            return
        }
        hostActivity?.openWeb(
            url,
            isFullScreen = isImmerseEnabled,
            isBlackStatus = isImmerseEnabled,
            isPortrait = requestedOrientation
        )
    }

    // shareType 0 shares a link and 1 shares an image; other values do nothing. session 0 sends to
    // a chat and any other value to the timeline, as chosen in sendWeChatMessage.
    override fun weChatShare(params: String) {
        val json = JsonWrapper(params)
        val shareType = json.getInt("shareType")//1：分享图片，0：分享链接
        val session = json.getInt("session")//0:分享给好友，1：分享朋友圈
        when (shareType) {
            0 -> {
                val webpage = WXWebpageObject()
                webpage.webpageUrl = json.getString("link")
                val msg = WXMediaMessage()
                msg.mediaObject = webpage
                msg.title = json.getString("title")
                msg.description = json.getString("desc")
                val imgUrl = json.getString("imgUrl")
                // Without imgUrl, the link is shared with no thumbnail.
                if (imgUrl == null) {
                    sendWeChatMessage(msg, session)
                } else {
                    // The thumbnail is downloaded only when none is cached or the cached one came
                    // from a different URL.
                    if (thumbBitmap == null || thumbUrl != imgUrl) {
                        hostActivity?.showLoadingDialog("正在拉起微信...", cancelable = false)?.let { dialog ->
                            Glide.with(requireActivity())
                                .asBitmap()
                                .load(imgUrl)
                                .into(object : SimpleTarget<Bitmap>() {

                                    override fun onResourceReady(
                                        resource: Bitmap,
                                        transition: Transition<in Bitmap>?
                                    ) {
                                        thumbBitmap = resource.toThumbnail()
                                        thumbUrl = imgUrl
                                        dialog.dismiss()
                                        msg.setThumbImage(thumbBitmap)
                                        sendWeChatMessage(msg, session)
                                    }

                                    // If the image fails to load, the link is still shared,
                                    // without a thumbnail.
                                    override fun onLoadFailed(errorDrawable: Drawable?) {
                                        dialog.dismiss()
                                        sendWeChatMessage(msg, session)

                                    }
                                })
                        }

                    } else {
                        msg.setThumbImage(thumbBitmap)
                        sendWeChatMessage(msg, session)
                    }
                }
            }

            // Images are cached under the MD5 of their URL. A cached file is shared directly.
            // Otherwise the image is downloaded, shared and also saved to the gallery.
            1 -> {
                val imageUrl = json.getString("imgUrl")
                if (imageUrl.isNullOrEmpty()) {
                    toast("图片路径不存在")
                    return
                }
                val file = getShareFile(imageUrl)
                if (file.exists()) {
                    val webpage = WXImageObject(file.readBytes())
                    val msg = WXMediaMessage()
                    msg.mediaObject = webpage
                    val req = SendMessageToWX.Req()
                    req.message = msg
                    req.transaction = "img"
                    sendWeChatMessage(msg, session)
                } else {
                    // The callback gets isSuccess true only when downloadThumb emitted true; false
                    // or an error gives the failure toast.
                    hostActivity?.showLoadingDialog("正在加载图片...", downloadThumb(imageUrl), { isSuccess, error ->
                        when {
                            error != null -> toast("分享失败，请重试")
                            isSuccess == true -> {
                                val webpage = WXImageObject(file.readBytes())
                                val msg = WXMediaMessage()
                                msg.mediaObject = webpage
                                val req = SendMessageToWX.Req()
                                req.message = msg
                                req.transaction = "img"
                                sendWeChatMessage(msg, session)
                                context?.saveImageToGallery(file)

                            }
                            else -> toast("分享失败，请重试")
                        }
                    })


                }
            }
        }
    }

    // The transaction id is the current time in milliseconds. position 0 selects the chat scene
    // and every other value the timeline.
    private fun sendWeChatMessage(msg: WXMediaMessage?, position: Int) {
        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene = when (position) {
            0 -> {
                SendMessageToWX.Req.WXSceneSession//好友
            }
            else -> SendMessageToWX.Req.WXSceneTimeline//朋友圈
        }
        AppConfig.wxApi?.sendReq(req)
    }

    // The same URL always maps to the same file name, which makes this the cache key. The file is
    // not checked for existence here.
    private fun getShareFile(imgUrl: String): File {
        val md5 = imgUrl.md5Hex().toString()
        val path = StorageUtils.getDirPath("share")
        val imgFile = File(path, md5)
        return imgFile
    }

    // Runs a blocking OkHttp call on the io scheduler and writes the body to the cache file. It
    // emits false for an unsuccessful response, after closing it, or for any exception. On an
    // exception the partial file is deleted, so a later exists() check does not treat it as
    // cached.
    private fun downloadThumb(imgUrl: String): Observable<Boolean> {
        val imgFile = getShareFile(imgUrl)

        return Observable.fromCallable {
            try {
                val request = Request.Builder().url(imgUrl).get().build()
                NetUtil.okHttpClient.newCall(request).execute().also { if (!it.isSuccessful) { it.close(); return@fromCallable false } }.body()?.use { body ->
                    body.byteStream().use { i ->
                        FileOutputStream(imgFile).use { fos ->
                            fos.write(i.readBytes())
                        }
                    }
                }
                true
            } catch (th: Throwable) {
                imgFile.delete()
                false
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    override fun saveImageToPhotosAlbum(params: String) {
        val json = JsonWrapper(params)
        var imgUrl = json.getString("imgUrl")
        if (imgUrl.isNullOrEmpty()) {
            toast("图片不存在")
            return
        }
        // An existing cache file is taken to mean the image is already in the album, so only the
        // toast is shown.
        val target = getShareFile(imgUrl)
        if (target.exists()) {
            toast("图片已保存至相册")
            return
        }
        hostActivity?.showLoadingDialog("正在保存图片...", downloadThumb(imgUrl), { isSuccess, error ->
            when {
                error != null -> toast("保存失败，请重试")
                isSuccess == true -> {
                    context?.saveImageToGallery(target) {
                        toast("图片已保存至相册")
                    }
                }
                else -> toast("保存失败，请重试")
            }
        })
    }

    // Code 200 stores the token and putaoid in preferences and in AppConfig, then calls
    // loginSuccess(). Any other code passes the code and the quoted msg to loginError. A request
    // error sends -1. The subscription joins disposables.
    override fun toLogin(phone: String, code: String, country: String, source: String) {
        AppConfig.api.loginByPhone(phone, code, country, source)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.code == 200) {
                    PrefsHelper.putString("token", it.token)
                    PrefsHelper.putString("putaoid", it.putaoid.toString())
                    AppConfig.token = it.token
                    AppConfig.drataviaId = it.putaoid.toString()

                    evalScript("loginSuccess()")
                } else {
                    evalScript("loginError(${it.code},${JSONObject.quote(it.msg)})")
                }
            }, {
                evalScript("loginError(-1,\"登录失败，请重试\")")
            }).addToDisposeBag(disposables)
    }

    // If onPageFinished has not disposed this timer within 15 seconds, the local pad or phone page
    // is loaded instead.
    override fun initView() {
        this.loadTimeoutDisposable = Observable.timer(15, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                x5_webview.loadUrl("file:///android_asset/web/${if (AppConfig.isPad) "pad" else "phone"}.html")
            }.also { disposables.add(it) }
        cid = arguments?.getString("cid") ?: "0_0_0"
        arguments?.getString("url")?.let {
            "Open a WebActivity url:${it} CurrentNetType:${AppConfig.networkType}".logInfo(
                javaClass.simpleName
            )
            x5_webview.loadUrl(
                if (it.contains("?")) {
                    "$it&time=${System.currentTimeMillis()}"
                } else {
                    "$it?time=${System.currentTimeMillis()}"
                }
            )
        }
        // The cookie sync manager is created before use; getInstance depends on createInstance
        // having run.
        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().sync()
    }

    fun setCallback(callback: WebLoadingView?) {
        this.pageListener = callback
    }

    fun getListener(): WebLoadingView? {  //提供外部获取listener
        return pageListener
    }

    override fun loadData() {
        // File access, DOM storage, JavaScript and caches are enabled for the page. Cache,
        // database and geolocation paths are app-private directories from getDir.
        with(x5_webview.settings) {
            allowFileAccess = true
            // 适应屏幕，内容将自动缩放
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            setSupportZoom(false)
            builtInZoomControls = false
            useWideViewPort = true
            // 不允许在WebView中打开新的窗口
            setSupportMultipleWindows(false)
            // 启用应用缓存
            setAppCacheEnabled(true)
            // 启用DOM Storage
            domStorageEnabled = true
            //设置JS
            javaScriptEnabled = true
            // 启用定位
            setGeolocationEnabled(true)
            // 最大缓存
            setAppCacheMaxSize(Long.MAX_VALUE)
            //设置缓存路径
            setAppCachePath(context?.getDir("appcache", 0)?.path)
            //设置数据库缓存路径
            databasePath = context?.getDir("database", 0)?.path
            //设置地里信息缓存路径
            setGeolocationDatabasePath(context?.getDir("geolocation", 0)?.path)
            //Plugin
            pluginState = WebSettings.PluginState.ON_DEMAND
            minimumFontSize = 4
            blockNetworkImage = false
            //设置是否自动加载图片
            loadsImagesAutomatically = true
            loadWithOverviewMode = true
            savePassword = false
            // The appended suffix ends with "Apad" or "Aphone", so the page can tell the device
            // type from the user agent.
            setUserAgent(userAgentString + " AndroidBrowser/11.6.4.950 KidLearning_InApp_Android " + if (AppConfig.isPad) "Apad" else "Aphone")
        }
        x5_webview.webChromeClient = object : WebChromeClient() {
            //获取网页title
            override fun onReceivedTitle(view: WebView?, title: String?) {
                pageListener?.setTitleText(title)
            }

        }
        x5_webview.webViewClient = object : WebViewClient() {
            private var currentUrl: String? = null

            // Tells the page whether the app is installed (1 or 0), hides the loading view and
            // cancels the 15-second fallback timer.
            override fun onPageFinished(
                p0: WebView?,
                p1: String?
            ) {
                super.onPageFinished(p0, p1)
                val isInstall = if (AppConfig.wxApi?.isWXAppInstalled == true) 1 else 0
                evalScript("weChatWhetherInstalled($isInstall)")

                pageListener?.hideLoading()
                loadTimeoutDisposable?.dispose()

            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Remembered so shouldOverrideUrlLoading can compare later navigations with the
                // page being loaded.
                this.currentUrl = url
            }

            // Routing for a URL that is not null and not tel: goes like this. An http(s) link to a
            // host other than the "url" argument's host opens externally and returns true. A URL
            // contained in the current URL is loaded here and returns false. Anything else is left
            // to the default handling.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                "Load a innerWeb url:${url} CurrentNetType:${AppConfig.networkType}".logInfo(
                    javaClass.simpleName
                )
                if (url != null && !url.startsWith("tel:")) {
                    // A link to another site opens in the browser: the page bridges stay with the
                    // site this screen was opened on.
                    if (url.startsWith("http") && Uri.parse(url).host != Uri.parse(arguments?.getString("url").orEmpty()).host) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }
                    val current = this.currentUrl
                    if (current != null && current.contains(url)) {
                        view?.loadUrl(url)
                        return false
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }
                // Reached by tel: links and by a null url. The dial intent starts only when the
                // SIM is ready, and false is returned either way.
                val telephonyManager = hostActivity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
                return false
            }

            override fun onReceivedError(
                webView: WebView?,
                erroCode: Int,
                description: String?,
                failUrl: String?
            ) {
                // Keeping failUrl lets a later reload("") retry it. The back button is shown so
                // the user can leave the local error page.
                defaultUrl = failUrl
                pageListener?.showBackButton()
                "Show error page:${failUrl} | ${description} CurrentNetType:${AppConfig.networkType}".logInfo(
                    javaClass.simpleName
                )
                webView?.loadUrl(
                    "file:///android_asset/web/${if (AppConfig.isPad) "pad" else "phone"}.html"
                )
            }
        }
        // Exposes two bridge objects to the page, as window.android and window.ASRBridge, each
        // built with this fragment.
        x5_webview.addJavascriptInterface(AndroidInterface(this), "android")
        x5_webview.addJavascriptInterface(ASRBridge(this), "ASRBridge")
    }

    override fun onResume() {
        super.onResume()
        // Lets the page know the screen is visible again.
        evalScript("appUserClickHomeBack()")

    }

    // Cancels all progress tickers, tells the page, then stops or releases the shared player,
    // speech recognition, the AudioManager player and every per-address player. Clips started with
    // appPicbookAudioPlay cannot be resumed after a pause of the screen, because their players are
    // released here.
    override fun onPause() {
        super.onPause()
        playerDisposables.forEach{
            it.value.dispose()
        }
        playerDisposables.clear()
        evalScript("appUserClickHome()")

        // 页面消失 停止所有音频
        AudioPlayer.instance.stop()
        XunSpeechManager.instance.release()
        AudioManager.instance.releasePlayer()
        players.forEach {
            it.value.release()
        }
        players.clear()

    }

    override fun dispatchIntent(intent: Intent?) {
        // Posted through a Handler on the calling thread's Looper, so the work runs after the
        // current message.
        Handler().post {
            when (intent?.action) {
                // The voice tip is shown only while the host is not paused.
                AppConfig.actionNotTell -> {
                    if (hostActivity?.isPaused() != true) {
                        hostActivity?.let { it.showVoiceTip() }
                    }
                }
                AppConfig.actionNotTellCancel -> {
                    hostActivity?.let { it.removeVoiceTip() }
                }
                AppConfig.actionWechatPayReturn -> {
                    // A missing code defaults to -1. That value and any code other than the three
                    // listed show nothing.
                    when (intent?.getIntExtra("code", -1)) {
                        BaseResp.ErrCode.ERR_OK -> {
                            toast("支付成功")
                            evalScript("paySuccess()")
                        }
                        BaseResp.ErrCode.ERR_USER_CANCEL -> {
                            toast("取消支付")
                        }
                        BaseResp.ErrCode.ERR_COMM -> {
                            toast("支付失败，请刷新重试")
                        }
                    }
                }
                AppConfig.actionXunfeiError -> {
                    val code = intent?.getIntExtra("code", 0)
                    when (code) {
                        // Only this error code is handled; every other code is ignored.
                        10118 -> {
                            if (hostActivity?.isPaused() != true) {
                                hostActivity?.let { it.showVoiceTip() }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Recycles the cached thumbnail if it is not already recycled; thumbBitmap itself stays
        // set.
        if(thumbBitmap?.isRecycled != true)thumbBitmap?.recycle()
    }

    fun isLocalPage(): Boolean {
        val webUrl = x5_webview?.url

        return webUrl?.startsWith("http") != true
    }

    override fun pickUp(params: String) {
        // Records a "first_gift" statistics event whose property is activity_get_zero for position
        // 0 and activity_get_bottom for any other position.
        JsonWrapper(params).run {
            if (getInt("position") == 0) {
                App.getInstance().apply {
                    val stats = Properties()
                    stats.setProperty("activity_get_zero", "activity_get_zero")
                    StatService.trackCustomKVEvent(this, "first_gift", stats)
                }
            } else {
                App.getInstance().apply {
                    val stats = Properties()
                    stats.setProperty("activity_get_bottom", "activity_get_bottom")
                    StatService.trackCustomKVEvent(this, "first_gift", stats)
                }
            }
        }
        Logger.d("stu_params", JsonWrapper(params).getString("url"))
        val meetGiftUrl = JsonWrapper(params).getString("url") ?: ""
        val target = requireActivity()
        val loginIntent = Intent(requireActivity(), BirthdayActivity::class.java)
            .putExtra("meetGiftUrl", meetGiftUrl)
        // The host closes when BirthdayActivity returns.
        target.launchActivityForResult(loginIntent, null, null) {
            hostActivity?.finish()
        }
    }

    // Returns true when it went back in the page history. On false, callers such as goBack2 close
    // the host.
    fun goBackIfPossible(): Boolean {
        if (x5_webview.canGoBack()) {
            x5_webview.goBack()
            return true
        }
        return false
    }

    override fun getLayoutId(): Int = R.layout.fragment_x5

    // No presenter is used by this fragment.
    override fun createPresenter(): Action2? {
        return null
    }

    override fun goBack2() {
        if (!goBackIfPossible()) hostActivity?.finish()
    }

    // These page calls are accepted and have no effect.
    override fun bookingSuccess() {

    }

    override fun appLoadingStart() {

    }

    override fun gotoCourseDetail(params: String) {
    }

}
