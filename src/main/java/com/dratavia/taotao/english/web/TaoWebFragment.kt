package com.dratavia.taotao.english.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.telephony.TelephonyManager
import com.bumptech.glide.Glide
import com.c.a.f
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.LoginViewModel
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.TaoBaseActivity
import com.dratavia.taotao.english.api
import com.dratavia.taotao.english.birthdayAction
import com.dratavia.taotao.english.currentNetType
import com.dratavia.taotao.english.defaultPage
import com.dratavia.taotao.english.dismissLoadingAction
import com.dratavia.taotao.english.errorCodeAction
import com.dratavia.taotao.english.isDebug
import com.dratavia.taotao.english.isPad
import com.dratavia.taotao.english.payResultAction
import com.dratavia.taotao.english.updateDrataviaId
import com.dratavia.taotao.english.updateToken
import com.dratavia.taotao.english.webResultCode
import com.dratavia.taotao.english.wxApi
import com.dratavia.taotao.english.extensions.addTo
import com.dratavia.taotao.english.extensions.dismissLoading
import com.dratavia.taotao.english.extensions.formatTime
import com.dratavia.taotao.english.extensions.launchActivity
import com.dratavia.taotao.english.extensions.loadWithDialog
import com.dratavia.taotao.english.extensions.log
import com.dratavia.taotao.english.extensions.logEvent
import com.dratavia.taotao.english.extensions.md5
import com.dratavia.taotao.english.extensions.openFile
import com.dratavia.taotao.english.extensions.openPage
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.extensions.saveToAlbum
import com.dratavia.taotao.english.extensions.showBirthDialog
import com.dratavia.taotao.english.extensions.showDialog
import com.dratavia.taotao.english.extensions.showLoadingDialog
import com.dratavia.taotao.english.extensions.toast
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.media.AppInitializer
import com.dratavia.taotao.english.media.AudioPlayerHolder
import com.dratavia.taotao.english.media.SpeechRecorderHolder
import com.dratavia.taotao.english.singleactivity.ReplayVideoActivity
import com.dratavia.taotao.english.singleactivity.SelectBirthActivity
import com.dratavia.taotao.english.singleactivity.VideoPlayActivity
import com.dratavia.taotao.english.utils.AudioRecorder
import com.dratavia.taotao.english.utils.CacheDirs
import com.dratavia.taotao.english.utils.JsonParams
import com.dratavia.taotao.english.utils.NetworkUtils
import com.dratavia.taotao.english.utils.Preferences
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
import kotlinx.android.synthetic.main.fragment_tao_web.*
import org.json.JSONObject
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.io.File
import java.util.HashMap
import java.util.Properties
import java.util.concurrent.TimeUnit

class TaoWebFragment : BaseFragment<LoginViewModel, TaoBaseActivity<*>>(), WebViewBridge {

    private var speechDisposable: Disposable? = null
    private var timeoutDisposable: Disposable? = null
    private var cid: String? = "0_0_0"
    private var pendingJson: JSONObject? = null
    private val playerDisposables = HashMap<String, Disposable>()
    private var currentUrl: String? = null
    val players = HashMap<String, IjkMediaPlayer>()
    override fun getLayoutRes(): Int {
        return R.layout.fragment_tao_web
    }

    override fun createPresenter(): LoginViewModel? {
        return null
    }

    override fun onInit() {

    }

    override fun onPrepare() {

    }

    override fun onDisplay() {

    }

    var listener: TaoWebView? = null

    override fun onParamsChanged(params: String) {
    }

    @SuppressLint("JavascriptInterface", "NewApi", "SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun configureWebView() {

        x5_webview.settings.apply {
            allowFileAccess = true // 设置是否允许WebView使用File协议
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            setSupportZoom(false) // 设置是否支持变焦
            builtInZoomControls = false // 设置是否使用WebView内置的缩放机制
            useWideViewPort = true // 支持viewport
            setSupportMultipleWindows(false) // 不支持多窗口
            setAppCacheEnabled(true) // 设置是否启用应用缓存
            domStorageEnabled = true // 表示页面支持Dom storage API
            javaScriptEnabled = true // 设置是否支持JavaScript
            setGeolocationEnabled(true) // 启用地理定位
            setAppCacheMaxSize(java.lang.Long.MAX_VALUE) // 设置应用程序缓存内容的最大值

            setAppCachePath(context?.getDir("appcache", 0)?.path)  // 设置应用程序缓存API的路径
            databasePath = context?.getDir("database", 0)?.path // 设置数据库API的路径
            setGeolocationDatabasePath(context?.getDir("geolocation", 0)?.path) // 配置地理定位权限的数据库位置。
            pluginState = WebSettings.PluginState.ON_DEMAND  // 设置插件状态（PluginsState）
            minimumFontSize = 4 //设置WebView中可显示的最小字符尺寸
            blockNetworkImage = false    //加载网络图像
            loadsImagesAutomatically = true //支持自动加载图片
            loadWithOverviewMode = true // 以概览模式加载页面
            savePassword = false // 设置不保存用户名和密码

            // 设置UA
            setUserAgent(userAgentString + " AndroidBrowser/11.6.4.950 KidLearning_InApp_Android " + if (isPad()) "Apad" else "Aphone")
        }
        x5_webview.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                listener?.onTitle(title)
            }
        }

        x5_webview.webViewClient = object : WebViewClient() {
            private var startedUrl: String? = null
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                evaluateJs("weChatWhetherInstalled(${if (wxApi()?.isWXAppInstalled == true) 1 else 0})")
                listener?.onPageFinished()

                // 页面已加载，取消超时
                timeoutDisposable?.dispose()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                startedUrl = url
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                logEvent("Load a innerWeb url:$url CurrentNetType:${currentNetType()}", javaClass.simpleName)
                if (url != null && !url.startsWith("tel:")) {

                    if (startedUrl != null && startedUrl == url) {
                        // 本地页面
                        view?.loadUrl(url)
                        return false
                    }

                    return super.shouldOverrideUrlLoading(view, url)

                } else {
                    val mTelephonyManager: TelephonyManager = getTaoActivity()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                    if (mTelephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                        )
                        startActivity(intent)
                    }
                }
                return false
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                currentUrl = failingUrl

                listener?.onPause()
                logEvent("Show error page:$failingUrl | $description CurrentNetType:${currentNetType()}", javaClass.simpleName)
                view?.loadUrl("file:///android_asset/web/${if (isPad()) "pad" else "phone"}.html")
            }
        }

        // 添加JS交互
        x5_webview.addJavascriptInterface(AndroidInterface(this), "android")
        x5_webview.addJavascriptInterface(ASRBridge(this), "ASRBridge")
    }

    internal var shareThumb: Bitmap? = null

    override fun onResume() {
        super.onResume()
        evaluateJs("appUserClickHomeBack()")
    }

    override fun onPause() {
        super.onPause()

        // 停止WebAudio
        playerDisposables.apply { values.forEach { it.dispose() }; clear() }
        // 停止所有HTML定义的音频
        evaluateJs("appUserClickHome()")
        // 停止android的音频
        AudioPlayerHolder.instance.stop()
        // 停止评测
        AppInitializer.instance.stop()
        SpeechRecorderHolder.instance.stop()
        // 停止Web Audio 播放
        players.apply { values.forEach { it.release() }; clear() }
    }

    override fun handleIntent(intent: Intent?) {
        Handler().post {
            when (intent?.action) {
                birthdayAction() -> {
                    // 提示设置生日
                    getTaoActivity()?.apply { if (!this.isPaused()) getTaoActivity()?.showBirthDialog() }
                }
                dismissLoadingAction() -> {
                    // 关闭加载
                    getTaoActivity()?.dismissLoading()
                }
                payResultAction() -> {
                    // 支付结果回调
                    // 0 支付成功
                    // -1 支付失败
                    // -2 用户取消
                    when (intent?.getIntExtra("code", -1)) {
                        -2 -> toast("取消支付")
                        -1 -> toast("支付失败，请刷新重试")
                        0 -> {
                            toast("支付成功")
                            evaluateJs("paySuccess()")
                        }
                    }
                }
                errorCodeAction() -> {
                    val code = intent?.getIntExtra("code", 0)
                    if (code == 10118) {
                        // 提示设置生日
                        getTaoActivity()?.apply { if (!this.isPaused()) getTaoActivity()?.showBirthDialog() }
                    }
                }
            }
        }
    }

    override fun openGiftPage(params: String) {
        val p = JsonParams(params).getInt("position")
        if (p == 0) {
            val properties = Properties()
            properties.setProperty("activity_get_zero", "activity_get_zero")
            StatService.trackCustomKVEvent(App.getInstance(), "first_gift", properties)
        } else {
            val properties = Properties()
            properties.setProperty("activity_get_bottom", "activity_get_bottom")
            StatService.trackCustomKVEvent(App.getInstance(), "first_gift", properties)
        }
        f.a("stu_params", JsonParams(params).getString("url"))
        val url = JsonParams(params).getString("url") ?: ""
        val intent = Intent(requireActivity(), SelectBirthActivity::class.java)
        intent.putExtra("meetGiftUrl", url)
        requireActivity().launchActivity(intent, null, null) {
            getTaoActivity()?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (shareThumb?.isRecycled == false)
            shareThumb?.recycle()
    }

    // 是否是本地页面
    fun isLocalPage(): Boolean {
        val url = x5_webview?.url
        if (url != null && url.startsWith("http")) {
            // 在线页面
            return false
        } else {
            // 本地页面
            return true
        }
    }

    fun goBackIfPossible() = x5_webview.run {
        if (canGoBack()) {
            goBack()
            true
        } else {
            false
        }
    }

    override fun loadWebView() {
        // 15秒后加载超时页面
        timeoutDisposable = Observable.timer(15, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                x5_webview.loadUrl("file:///android_asset/web/${if (isPad()) "pad" else "phone"}.html")
            }

        cid = arguments?.getString("cid") ?: "0_0_0"
        arguments?.getString("url")?.apply {
            logEvent("Open a WebActivity url:$this CurrentNetType:${currentNetType()}", this@TaoWebFragment.javaClass.simpleName)
            x5_webview.loadUrl(if (contains("?")) "$this&time=${System.currentTimeMillis()}" else "$this?time=${System.currentTimeMillis()}")
        }

        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().sync()
    }

    override fun sendRecordedAudio(duration: Float) {
        pendingJson?.apply {
            val answer = getString("content")
            val isFinished = getInt("isFinished")
            val wx = getString("wx_session_id")
            val time = getLong("sendTime")
            val path = this@apply.getString("path")
            val c = this@apply.getString("answer")
            if (isFinished == 1) {
                context?.apply {
                    AudioRecorder.sendWav(path, duration, answer, c, wx, this, cid ?: "", false, false, time)
                }
            }
            this@TaoWebFragment.pendingJson = null
        }
    }

    override fun evaluateJs(function: String) {
        x5_webview?.evaluateJavascript(function, null)
    }

    override fun getWxSessionId(): String? {
        return pendingJson?.getString("wx_session_id")
    }

    override fun getUigsTrace(): String? {
        return pendingJson?.getString("uigs_t")
    }

    override fun openCourse(url: String, evaluate: Boolean) {
        getTaoActivity()?.showDialog {
            loadCourse(url, evaluate)
        }
    }

    private fun loadCourse(string: String, evaluate: Boolean) {
        var url = string
        if (!evaluate) {
            val params = JsonParams(string)
            url = params.getString("courseUrl") ?: ""
            params.getString("closedInvokeJS")
            params.getBoolean("onlyCalledCourseFininshed")
        }

        getTaoActivity()?.showLoadingDialog(onCancel = {
            speechDisposable?.dispose()
        })?.apply {
            val lesson = NetworkUtils.getLesson(url)
            speechDisposable = lesson
                ?.timeout(2, TimeUnit.SECONDS)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                    CourseResultHandler(this, this@TaoWebFragment, url),
                    CourseErrorHandler(this, this@TaoWebFragment, url)
                )
        }
    }

    override fun openFile(path: String?) {
        val url = JsonParams(path).getString("path")
        requireContext().openFile(url)
    }

    fun sendWavFile(cosPath: String?, wavPath: String) {
        pendingJson?.apply {
            context?.apply {
                AudioRecorder.sendWavFile(cosPath ?: "0/cospath_is_null.wav", this, wavPath)
            }
            pendingJson = null
        }
    }

    override fun evaluateSpeech(p: String) {
        val params = JsonParams(p)
        val time = System.currentTimeMillis()
        val flowId = time.toString()
        val sendTime = time.formatTime().toString()
        val answer = params.getString("answer")
        val path = params.getString("path")
        AppInitializer.instance.evaluate(answer, flowId = flowId, onResult = { json ->
            json.put("sendTime", time)
            json.put("uigs_t", sendTime)
            f.c("sendResult：$json")
            json.put("answer", answer)
            pendingJson = json
            evaluateJs("sendResult($json)")

            if (json["isFinished"] == 1) {
                val cosPath = json.getString("path")
                sendWavFile(path, cosPath)
            }
        })
    }

    override fun setResultAndFinish() {
        val result = Intent()
        result.putExtra("cid", cid)
        getTaoActivity()?.setResult(webResultCode(), result)
        getTaoActivity()?.finish()

    }

    override fun closeActivity() {
        getTaoActivity()?.finish()
    }

    override fun playVideo(url: String) {
        if (url.endsWith(".mp4")) {
            val intent = Intent(requireActivity(), VideoPlayActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("guidevideo", false)
            requireActivity().launchActivity(intent, null, null) {
                evaluateJs("playEnd()")
            }
        } else {
            val intent = Intent(requireActivity(), ReplayVideoActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("guidevideo", false)
            requireActivity().launchActivity(intent, null, null) {
                evaluateJs("playEnd()")
            }
        }
    }

    override fun playAudio(params: String) {
        if (params.endsWith("/source/welldone.mp3")) {
            getTaoActivity()?.setResult(Activity.RESULT_OK)
        }
        f.c("appAudioPlay")
        AudioPlayerHolder.instance.play(params, onProgress = { progress ->
            evaluateJs("appPlayingAudioCallback(\"$params\",$progress)")
        }, onComplete = {
            f.c("appAudioPlay Finish:$params")
            evaluateJs("appAudioPlayCallback(\"$params\")")
        }, onStart = { duration ->
            f.c("appAudioPlay: $params   $duration")
            evaluateJs("appStartPlayAudioCallback(\"$duration\",\"$params\")")
        })
    }

    override fun stopAudio(url: String) {
        AudioPlayerHolder.instance.stop()
        val pl = players[url]
        pl?.stop()
        pl?.release()
        players.remove(url)

        val r = playerDisposables[url]
        r?.dispose()
        playerDisposables.remove(url)
    }

    override fun pauseAudio(url: String) {
        AudioPlayerHolder.instance.pause()
        players[url]?.pause()
    }

    override fun resumeAudio(url: String) {
        AudioPlayerHolder.instance.resume()
        players[url]?.start()
    }

    override fun loadPage(url: String) {
        listener?.onLoadStart()
        // 地址为空时重新加载出错的页面
        x5_webview.loadUrl(if (url.isEmpty()) currentUrl else url)
    }

    override fun startSpeechEvaluation(params: String) {
        val time = System.currentTimeMillis()
        val flowId = time.toString()
        val uitgs = time.formatTime().toString()
        AppInitializer.instance.evaluate(params, flowId = flowId, onResult = { json ->
            json.put("sendTime", time)
            json.put("uigs_t", uitgs)
            f.c("startIFlyRecording：$json")

            if (json["isFinished"] == 1) {
                json.put("answer", params)
                pendingJson = json
                evaluateJs("sendResult($json)")
            }
        })
    }

    override fun startPlayback(params: String) {
        val player = IjkMediaPlayer()
        player.setDataSource(params)
        player.setOnPreparedListener { med ->
            // 开始播放
            evaluateJs("appStartPlayAudioCallback(\"${med.duration / 1000.0F}\",\"${med.dataSource}\")")
            // 高亮逻辑
            Observable.interval(0, 100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(PlayingPredicate(med))
                .subscribe {
                    isDebug().log("${med.dataSource} 当前进度：${med.currentPosition / 1000.0F}")
                    evaluateJs("appPlayingAudioCallback(\"${med.dataSource}\",${med.currentPosition / 1000.0F})")
                }.also {
                    playerDisposables[params] = it
                }

            // 开始播放
            med.start()
        }
        player.setOnCompletionListener {
            // 播放结束
            evaluateJs("appAudioPlayCallback(\"${it.dataSource}\")")
            isDebug().log("${it.dataSource} 结束啦")
            players.remove(it.dataSource)
            playerDisposables[it.dataSource]?.dispose()
            playerDisposables.remove(it.dataSource)
            it.release()
        }
        players[params] = player
        player.prepareAsync()
    }

    override fun wxPay(params: String) {
        val json = JsonParams(params)
        f.a(params)
        val req = PayReq()
        req.appId = json.getString("appid")
        req.partnerId = json.getString("partnerid")
        req.prepayId = json.getString("prepayid")
        req.packageValue = json.getString("packagevalue")
        req.nonceStr = json.getString("noncestr")
        req.timeStamp = json.getString("timestamp")
        req.sign = json.getString("sign")
        req.openId = json.getString("orderId")
        wxApi()?.sendReq(req)
    }

    override fun openDefaultPage() {
        context?.openPage(defaultPage())
    }

    override fun copyAndOpenWeChat(message: String) {
        val manager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        manager?.text = message
        val api = wxApi()
        if (api != null && !api.isWXAppInstalled) {
            toast("您没有安装微信")
        } else {
            wxApi()?.openWXApp()
        }
    }

    override fun resumePage() {
        listener?.onResume()
    }

    override fun pausePage() {
        listener?.onPause()
    }

    override fun requestCid() {
        evaluateJs("getCidResult(\"$cid\")")
    }

    override fun openWebPage(data: String) {
        val params = JsonParams(data)
        val orientation = params.getInt("orientation")
        val blackStatus = params.getInt("isBlackStatus") == 1
        val portrait = when (orientation) {
            0 -> getTaoActivity()?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> true
            2 -> false
            else -> true
        }
        val url = params.getString("url")
        if (url.isNullOrEmpty()) {
            toast("暂时无法打开")
            return
        }
        getTaoActivity()?.openWeb(url, showStatusBar = !blackStatus, blackStatus = blackStatus, portrait = portrait)
    }

    override fun share(o: String) {
        val params = JsonParams(o)
        val shareType = params.getInt("shareType")
        val session = params.getInt("session")
        when (shareType) {
            0 -> {
                val webpage = WXWebpageObject()
                webpage.webpageUrl = params.getString("link")
                val message = WXMediaMessage()
                message.mediaObject = webpage
                message.title = params.getString("title")
                message.description = params.getString("desc")
                val imgUrl = params.getString("imgUrl")
                if (imgUrl == null) {
                    sendMessage(message, session)
                    return
                }
                val thumb = shareThumb
                if (thumb == null) {
                    getTaoActivity()?.showLoadingDialog("正在拉起微信...", cancelable = false)?.let { dialog ->
                        Glide.with(requireActivity()).asBitmap().load(imgUrl)
                            .into(ShareThumbnailTarget(dialog, this, imgUrl, message, session))
                    }
                    return
                }
                message.setThumbImage(thumb)
                sendMessage(message, session)
            }
            1 -> {
                val imgUrl = params.getString("imgUrl")
                if (imgUrl.isNullOrEmpty()) {
                    toast("图片路径不存在")
                    return
                }
                val file = shareFile(imgUrl)
                if (file.exists()) {
                    val image = WXImageObject(file.readBytes())
                    val message = WXMediaMessage()
                    message.mediaObject = image
                    val req = SendMessageToWX.Req()
                    req.message = message
                    req.transaction = "img"
                    sendMessage(message, session)
                    return
                }
                getTaoActivity()?.loadWithDialog("正在加载图片...", downloadImage(imgUrl), { result, error ->
                    if (error != null) {
                        toast("分享失败，请重试")
                        return@loadWithDialog
                    }
                    if ((result as? Boolean) == true) {
                        val image = WXImageObject(file.readBytes())
                        val imageMessage = WXMediaMessage()
                        imageMessage.mediaObject = image
                        val req = SendMessageToWX.Req()
                        req.message = imageMessage
                        req.transaction = "img"
                        sendMessage(imageMessage, session)
                        context?.saveToAlbum(file)
                    } else {
                        toast("分享失败，请重试")
                    }
                })
            }
        }
    }

    internal fun sendMessage(message: WXMediaMessage, session: Int) {
        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = message
        req.scene = if (session == 0) 0 else 1
        wxApi()?.sendReq(req)
    }

    private fun shareFile(url: String): File {
        val name = url.md5().toString()
        val dir = CacheDirs.getDir("share")
        return File(dir, name)
    }

    private fun downloadImage(url: String): Observable<Boolean> {
        val file = shareFile(url)
        return Observable.fromCallable(ShareImageDownloader(url, file))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun saveImage(data: String) {
        val imgUrl = JsonParams(data).getString("imgUrl")
        if (imgUrl.isNullOrEmpty()) {
            toast("图片不存在")
            return
        }
        val file = shareFile(imgUrl)
        if (file.exists()) {
            toast("图片已保存至相册")
            return
        }
        getTaoActivity()?.loadWithDialog("正在保存图片...", downloadImage(imgUrl), { result, error ->
            if (error != null) {
                toast("保存失败，请重试")
                return@loadWithDialog
            }
            if ((result as? Boolean) == true) {
                context?.saveToAlbum(file) {
                    toast("图片已保存至相册")
                }
            } else {
                toast("保存失败，请重试")
            }
        })
    }

    override fun loginByPhone(phone: String, code: String, country: String, source: String) {
        api.login_phone(phone, code, country, source)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.code == 200) {
                    Preferences.put("token", it.token)
                    Preferences.put("putaoid", it.putaoid.toString())
                    updateToken(it.token)
                    updateDrataviaId(it.putaoid.toString())

                    evaluateJs("loginSuccess()")
                } else {
                    evaluateJs("loginError(${it.code},${JSONObject.quote(it.msg)})")
                }
            }, {
                evaluateJs("loginError(-1,\"登录失败，请重试\")")
            }).addTo(disposables())
    }

    override fun openLogin() {
        val intent = Intent(requireActivity(), LoginActivity::class.java)
        requireActivity().launchActivity(intent, null, null) {
            // 登录成功
            evaluateJs("appLoginSuccess()")
        }
    }
}
