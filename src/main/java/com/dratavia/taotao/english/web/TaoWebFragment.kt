/*
 * Hosts an X5 WebView and implements JsBridge, the calls the page makes through the "android" and
 * "ASRBridge" objects; answers go back by evaluating named JavaScript functions on the page.
 * initView loads the URL argument behind a 15-second timer that onPageFinished cancels. Load
 * errors and the timeout both show a bundled asset page, and reload("") retries the failed URL.
 * pendingJson carries the latest speech result between recognition, upload and the page's queries.
 * players and playerDisposables track one IjkMediaPlayer and progress ticker per audio URL until
 * completion, appAudioStop or onPause. shareThumb and shareThumbUrl cache the last link-share
 * thumbnail.
 */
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
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.TaoBaseActivity
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.removeVoiceTip
import com.dratavia.taotao.english.extensions.formattedDate as formatTime
import com.dratavia.taotao.english.extensions.launchActivityForResult as launchActivity
import com.dratavia.taotao.english.extensions.showLoadingDialog
import com.dratavia.taotao.english.extensions.printDebug
import com.dratavia.taotao.english.extensions.logInfo
import com.dratavia.taotao.english.extensions.md5Hex as md5
import com.dratavia.taotao.english.extensions.launchMiniProgram
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.extensions.saveImageToGallery as saveToAlbum
import com.dratavia.taotao.english.extensions.showVoiceTip
import com.dratavia.taotao.english.extensions.requestMediaPermissions
import com.dratavia.taotao.english.extensions.showLoadingDialog
import com.dratavia.taotao.english.extensions.showToast as toast
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.audio.XunSpeechManager
import com.dratavia.taotao.english.audio.AudioPlayer
import com.dratavia.taotao.english.audio.AudioManager
import com.dratavia.taotao.english.singleactivity.ReplayActivity
import com.dratavia.taotao.english.singleactivity.SelectBirthActivity
import com.dratavia.taotao.english.singleactivity.VideoPlayActivity
import com.dratavia.taotao.english.utils.CosUploader
import com.dratavia.taotao.english.utils.StorageUtils
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.NetworkUtils
import com.dratavia.taotao.english.utils.PrefsHelper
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

class TaoWebFragment : BaseFragment<Action2, TaoBaseActivity<*>>(), JsBridge {

    /**
     * Holds the course fetch subscription from loadCourse; dismissing its loading dialog disposes
     * it.
     */
    private var speechDisposable: Disposable? = null
    /**
     * The 15-second load timer; disposed when any page finishes loading.
     */
    private var timeoutDisposable: Disposable? = null
    /**
     * Replaced from the "cid" argument in initView. It is sent with recording uploads, returned to
     * the page by getCidFromApp and to the calling activity by gotoLesson.
     */
    private var cid: String? = "0_0_0"
    /**
     * Latest recognition result, with sendTime, uigs_t and answer added. pendingSessionId and
     * pendingSendTime read it; pingbackASRInfo and sendWavFile clear it.
     */
    private var pendingJson: JSONObject? = null
    /**
     * Progress tickers keyed by the same audio URL as players.
     */
    private val playerDisposables = HashMap<String, Disposable>()
    /**
     * Set only by onReceivedError, so reload("") reloads the last failing URL (null before any
     * error).
     */
    private var currentUrl: String? = null
    /**
     * One IjkMediaPlayer per audio URL from appPicbookAudioPlay; entries leave on completion,
     * appAudioStop or onPause, and each is released.
     */
    val players = HashMap<String, IjkMediaPlayer>()
    override fun getLayoutId(): Int {
        return R.layout.fragment_tao_web
    }

    override fun createPresenter(): Action2? {
        return null
    }

    fun onInit() {

    }

    fun onPrepare() {

    }

    fun onDisplay() {

    }

    /**
     * Receives title, loading and back-button changes; while null these are dropped.
     */
    var listener: WebLoadingView? = null

    fun onParamsChanged(params: String) {
    }

    @SuppressLint("JavascriptInterface", "NewApi", "SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun loadData() {

        // App cache, database and geolocation paths sit in app-private dirs and are null without a
        // context. The user agent gets in-app markers plus "Apad" or "Aphone" from
        // AppConfig.isPad.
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
            setUserAgent(userAgentString + " AndroidBrowser/11.6.4.950 KidLearning_InApp_Android " + if (AppConfig.isPad) "Apad" else "Aphone")
        }
        x5_webview.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                listener?.setTitleText(title)
            }
        }

        x5_webview.webViewClient = object : WebViewClient() {
            private var startedUrl: String? = null
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs after every finished page, the bundled error page included, passing 1 or 0
                // for whether WeChat is installed.
                evaluateJs("weChatWhetherInstalled(${if (AppConfig.wxApi?.isWXAppInstalled == true) 1 else 0})")
                // The timeout is cancelled on any finished page, so an error page that loads in
                // time also stops the timer.
                listener?.hideLoading()

                // 页面已加载，取消超时
                timeoutDisposable?.dispose()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Kept for the same-URL check in shouldOverrideUrlLoading.
                startedUrl = url
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                "Load a innerWeb url:$url CurrentNetType:${AppConfig.networkType}".logInfo(javaClass.simpleName)
                // tel: links and a null url take the else branch. The host check applies only to
                // http(s) links.
                if (url != null && !url.startsWith("tel:")) {
                    // A link to another site opens in the browser: the page bridges stay with the
                    // site this screen was opened on.
                    if (url.startsWith("http") && Uri.parse(url).host != Uri.parse(arguments?.getString("url").orEmpty()).host) {
                        // Returning true stops the WebView from loading the other-site link
                        // itself.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }

                    if (startedUrl != null && startedUrl == url) {
                        // 本地页面
                        view?.loadUrl(url)
                        return false
                    }

                    return super.shouldOverrideUrlLoading(view, url)

                } else {
                    // The dialer opens only when the SIM is ready; otherwise the tap does nothing
                    // here.
                    val mTelephonyManager: TelephonyManager = getHostActivity()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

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
                // Saved so reload("") can retry this URL after the error page.
                currentUrl = failingUrl

                listener?.showBackButton()
                "Show error page:$failingUrl | $description CurrentNetType:${AppConfig.networkType}".logInfo(javaClass.simpleName)
                // The asset page is chosen by device class, the same as the timeout page in
                // initView.
                view?.loadUrl("file:///android_asset/web/${if (AppConfig.isPad) "pad" else "phone"}.html")
            }
        }

        // 添加JS交互
        x5_webview.addJavascriptInterface(AndroidInterface(this), "android")
        // Both bridge objects wrap this fragment, so page calls under either name reach its
        // JsBridge methods.
        x5_webview.addJavascriptInterface(ASRBridge(this), "ASRBridge")
    }

    /**
     * Reused by weChatShare while shareThumbUrl matches the next imgUrl; recycled in
     * onDestroyView.
     */
    internal var shareThumb: Bitmap? = null
    internal var shareThumbUrl: String? = null

    override fun onResume() {
        super.onResume()
        // Each resume calls the page's appUserClickHomeBack().
        evaluateJs("appUserClickHomeBack()")
    }

    /**
     * Stops all audio paths. Tickers are disposed before the players are released, so no progress
     * tick reads a released player. The page is told first, through appUserClickHome().
     */
    override fun onPause() {
        super.onPause()

        // 停止WebAudio
        playerDisposables.apply { values.forEach { it.dispose() }; clear() }
        // 停止所有HTML定义的音频
        evaluateJs("appUserClickHome()")
        // 停止android的音频
        AudioPlayer.instance.stop()
        // 停止评测
        XunSpeechManager.instance.release()
        AudioManager.instance.releasePlayer()
        // 停止Web Audio 播放
        players.apply { values.forEach { it.release() }; clear() }
    }

    override fun dispatchIntent(intent: Intent?) {
        // The Handler uses the calling thread's looper, so the body runs on a later turn of that
        // loop, not inside the caller.
        Handler().post {
            when (intent?.action) {
                AppConfig.actionNotTell -> {
                    // 提示设置生日
                    getHostActivity()?.apply { if (!this.paused) getHostActivity()?.showVoiceTip() }
                }
                AppConfig.actionNotTellCancel -> {
                    // 关闭加载
                    getHostActivity()?.removeVoiceTip()
                }
                AppConfig.actionWechatPayReturn -> {
                    // 支付结果回调
                    // 0 支付成功
                    // -1 支付失败
                    // -2 用户取消
                    when (intent?.getIntExtra("code", -1)) {
                        -2 -> toast("取消支付")
                        -1 -> toast("支付失败，请刷新重试")
                        // A missing "code" defaults to -1 and shows the failure toast; codes other
                        // than 0, -1 and -2 show nothing.
                        0 -> {
                            toast("支付成功")
                            evaluateJs("paySuccess()")
                        }
                    }
                }
                AppConfig.actionXunfeiError -> {
                    val code = intent?.getIntExtra("code", 0)
                    if (code == 10118) {
                        // 提示设置生日
                        getHostActivity()?.apply { if (!this.paused) getHostActivity()?.showVoiceTip() }
                    }
                }
            }
        }
    }

    override fun pickUp(params: String) {
        // Position 0 records activity_get_zero and any other position activity_get_bottom, both
        // under the "first_gift" event.
        val p = JsonWrapper(params).getInt("position")
        if (p == 0) {
            val properties = Properties()
            properties.setProperty("activity_get_zero", "activity_get_zero")
            StatService.trackCustomKVEvent(App.getInstance(), "first_gift", properties)
        } else {
            val properties = Properties()
            properties.setProperty("activity_get_bottom", "activity_get_bottom")
            StatService.trackCustomKVEvent(App.getInstance(), "first_gift", properties)
        }
        Logger.d("stu_params", JsonWrapper(params).getString("url"))
        val url = JsonWrapper(params).getString("url") ?: ""
        val intent = Intent(requireActivity(), SelectBirthActivity::class.java)
        intent.putExtra("meetGiftUrl", url)
        // When SelectBirthActivity's result callback runs, this screen's activity finishes.
        requireActivity().launchActivity(intent, null, null) {
            getHostActivity()?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached thumbnail is recycled only once, and only when not already recycled.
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

    /**
     * Returns true when a history step was taken, and false when there is no history.
     */
    fun goBackIfPossible() = x5_webview.run {
        if (canGoBack()) {
            goBack()
            true
        } else {
            false
        }
    }

    /**
     * The timer swaps in the bundled error page after 15 seconds unless a page finishes first. It
     * is also added to disposables. The cache-busting time parameter goes on with "&" if the URL
     * has a "?", so "page?a=1" becomes "page?a=1&time=<millis>" and "page" becomes
     * "page?time=<millis>".
     */
    override fun initView() {
        // 15秒后加载超时页面
        timeoutDisposable = Observable.timer(15, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                x5_webview.loadUrl("file:///android_asset/web/${if (AppConfig.isPad) "pad" else "phone"}.html")
            }.also { disposables.add(it) }

        cid = arguments?.getString("cid") ?: "0_0_0"
        arguments?.getString("url")?.apply {
            "Open a WebActivity url:$this CurrentNetType:${AppConfig.networkType}".logInfo(this@TaoWebFragment.javaClass.simpleName)
            x5_webview.loadUrl(if (contains("?")) "$this&time=${System.currentTimeMillis()}" else "$this?time=${System.currentTimeMillis()}")
        }

        // Cookie sync starts after the first load is requested.
        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().sync()
    }

    /**
     * Uploads the pending recording with the given score only when its isFinished is 1.
     * pendingJson is cleared in every case, so a second call without a new result does nothing.
     */
    override fun pingbackASRInfo(score: Float) {
        pendingJson?.apply {
            val content = getString("content")
            val isFinished = getInt("isFinished")
            val wx = getString("wx_session_id")
            val time = getLong("sendTime")
            val path = this@apply.getString("path")
            val answer = this@apply.getString("answer")
            if (isFinished == 1) {
                context?.apply {
                    CosUploader.uploadRecording(path, score, content, answer, wx, this, cid ?: "", false, false, time)
                }
            }
            this@TaoWebFragment.pendingJson = null
        }
    }

    fun evaluateJs(function: String) {
        // Does nothing once the view is gone; the script's return value is dropped.
        x5_webview?.evaluateJavascript(function, null)
    }

    /**
     * The JsBridge path openReplay uses to run closedInvokeJS.
     */
    override fun evalScript(script: String) = evaluateJs(script)

    /** The page's closeH5FromApp(): closes the screen. */
    override fun goBack2() {
        getHostActivity()?.finish()
    }

    // JsBridge members with no behaviour on this screen; the X5 twin leaves them empty too.

    override fun bookingSuccess() {}

    override fun appLoadingStart() {}

    override fun gotoCourseDetail(params: String) {}

    override fun pendingSessionId(): String? {
        return pendingJson?.getString("wx_session_id")
    }

    override fun pendingSendTime(): String? {
        return pendingJson?.getString("uigs_t")
    }

    /**
     * Media permissions are requested before any course request starts.
     */
    override fun replayLesson(url: String, evaluate: Boolean) {
        getHostActivity()?.requestMediaPermissions {
            loadCourse(url, evaluate)
        }
    }

    /**
     * With evaluate, string is the course URL itself. Otherwise it is JSON with courseUrl (empty
     * if missing), closedInvokeJS and onlyCalledCourseFininshed. Both handlers get the dialog so
     * they can close it.
     */
    private fun loadCourse(string: String, evaluate: Boolean) {
        var url = string
        var closedInvokeJS: String? = null
        var onlyOnFinish = false
        if (!evaluate) {
            val params = JsonWrapper(string)
            url = params.getString("courseUrl") ?: ""
            closedInvokeJS = params.getString("closedInvokeJS")
            onlyOnFinish = params.getBoolean("onlyCalledCourseFininshed")
        }

        getHostActivity()?.showLoadingDialog(onDismiss = {
            speechDisposable?.dispose()
        })?.apply {
            val lesson = NetworkUtils.fetchUrl(url)
            // A reply slower than 2 seconds is a timeout error and goes to CourseErrorHandler. If
            // fetchUrl returns null, nothing is subscribed.
            speechDisposable = lesson
                ?.timeout(2, TimeUnit.SECONDS)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                    CourseResultHandler(this, this@TaoWebFragment, url, closedInvokeJS, onlyOnFinish),
                    CourseErrorHandler(this, this@TaoWebFragment, url)
                )
        }
    }

    override fun launchMiniProgram(path: String) {
        // The JSON argument's "path" field names the mini program page.
        val url = JsonWrapper(path).getString("path")
        requireContext().launchMiniProgram(url)
    }

    /**
     * Uploads only while a pending result exists, then clears it. A null cosPath gets a fixed
     * fallback object path.
     */
    fun sendWavFile(cosPath: String?, wavPath: String) {
        pendingJson?.apply {
            context?.apply {
                CosUploader.uploadFile(cosPath ?: "0/cospath_is_null.wav", this, wavPath)
            }
            pendingJson = null
        }
    }

    /**
     * The current millis are the session id (flowId) and sendTime, formatted as uigs_t. Every
     * non-null callback, partial or final, becomes pendingJson and goes to the page's
     * sendResult(); a null result is ignored.
     */
    override fun startPicbookRecording(p: String) {
        val params = JsonWrapper(p)
        val time = System.currentTimeMillis()
        val flowId = time.toString()
        val sendTime = time.formatTime().toString()
        val answer = params.getString("answer")
        val path = params.getString("path")
        XunSpeechManager.instance.startRecognition(answer, wx_session_id = flowId, resultCallback = { result -> val json = result ?: return@startRecognition
            json.put("sendTime", time)
            json.put("uigs_t", sendTime)
            Logger.i("sendResult：$json")
            json.put("answer", answer)
            pendingJson = json
            evaluateJs("sendResult($json)")

            if (json["isFinished"] == 1) {
                // The page's "path" argument goes in as cosPath and the recognizer's "path" as
                // wavPath. Because sendWavFile then clears pendingJson, a finished result leaves
                // nothing for pingbackASRInfo or pendingSessionId.
                val cosPath = json.getString("path")
                sendWavFile(path, cosPath)
            }
        })
    }

    /**
     * Hands cid back to the calling activity with resultCodeReload, then closes.
     */
    override fun gotoLesson() {
        val result = Intent()
        result.putExtra("cid", cid)
        getHostActivity()?.setResult(AppConfig.resultCodeReload, result)
        getHostActivity()?.finish()

    }

    override fun closePage() {
        getHostActivity()?.finish()
    }

    override fun playVideo(url: String) {
        // The ".mp4" check is case-sensitive: "a.MP4" goes to ReplayActivity. Both routes call the
        // page's playEnd() from the result callback.
        if (url.endsWith(".mp4")) {
            val intent = Intent(requireActivity(), VideoPlayActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("guidevideo", false)
            requireActivity().launchActivity(intent, null, null) {
                evaluateJs("playEnd()")
            }
        } else {
            val intent = Intent(requireActivity(), ReplayActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("guidevideo", false)
            requireActivity().launchActivity(intent, null, null) {
                evaluateJs("playEnd()")
            }
        }
    }

    override fun appAudioPlay(params: String) {
        // Playing this clip marks the host activity's result as RESULT_OK, unless a later
        // setResult such as gotoLesson's replaces it.
        if (params.endsWith("/source/welldone.mp3")) {
            getHostActivity()?.setResult(Activity.RESULT_OK)
        }
        Logger.i("appAudioPlay")
        // The URL is echoed in every callback so the page can match progress, start (with
        // duration) and completion to the clip.
        AudioPlayer.instance.playWithProgress(params, onProgressInterval = { progress ->
            evaluateJs("appPlayingAudioCallback(\"$params\",$progress)")
        }, onComplete = {
            Logger.i("appAudioPlay Finish:$params")
            evaluateJs("appAudioPlayCallback(\"$params\")")
        }, onPrepared = { duration ->
            Logger.i("appAudioPlay: $params   $duration")
            evaluateJs("appStartPlayAudioCallback(\"$duration\",\"$params\")")
        })
    }

    /**
     * Stops the shared AudioPlayer as well as this URL's player and ticker, and drops both map
     * entries.
     */
    override fun appAudioStop(url: String) {
        AudioPlayer.instance.stop()
        val pl = players[url]
        pl?.stop()
        pl?.release()
        players.remove(url)

        val r = playerDisposables[url]
        r?.dispose()
        playerDisposables.remove(url)
    }

    /**
     * Pause and resume reach both the shared AudioPlayer and the per-URL player.
     */
    override fun appAudioPause(url: String) {
        AudioPlayer.instance.pause()
        players[url]?.pause()
    }

    override fun appAudioGoOnPlay(url: String) {
        AudioPlayer.instance.resume()
        players[url]?.start()
    }

    /**
     * An empty url reloads the last failing page recorded by onReceivedError.
     */
    override fun reload(url: String) {
        listener?.showLoading()
        // 地址为空时重新加载出错的页面
        x5_webview.loadUrl(if (url.isEmpty()) currentUrl else url)
    }

    /**
     * params is the answer text. Partial results are only logged. Only a finished result gets the
     * answer, becomes pendingJson and goes to sendResult().
     */
    override fun startIFlyRecording(params: String) {
        val time = System.currentTimeMillis()
        val flowId = time.toString()
        val uitgs = time.formatTime().toString()
        XunSpeechManager.instance.startRecognition(params, wx_session_id = flowId, resultCallback = { result -> val json = result ?: return@startRecognition
            json.put("sendTime", time)
            json.put("uigs_t", uitgs)
            Logger.i("startIFlyRecording：$json")

            if (json["isFinished"] == 1) {
                json.put("answer", params)
                pendingJson = json
                evaluateJs("sendResult($json)")
            }
        })
    }

    /**
     * Preparation is asynchronous. On prepare the page gets the duration in seconds (12500 ms
     * gives 12.5). A 100 ms ticker, filtered by PlayingPredicate, then reports position in seconds
     * only while audio plays, and playback starts.
     */
    override fun appPicbookAudioPlay(params: String) {
        // The same address played again replaces its earlier player.
        players.remove(params)?.release()
        playerDisposables.remove(params)?.dispose()
        val player = IjkMediaPlayer()
        player.setDataSource(params)
        // Start, progress and completion callbacks carry dataSource, the string passed to
        // setDataSource, so they match the map key params.
        player.setOnPreparedListener { med ->
            // 开始播放
            evaluateJs("appStartPlayAudioCallback(\"${med.duration / 1000.0F}\",\"${med.dataSource}\")")
            // 高亮逻辑
            Observable.interval(0, 100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(PlayingPredicate(med))
                .subscribe {
                    AppConfig.isDebug.printDebug("${med.dataSource} 当前进度：${med.currentPosition / 1000.0F}")
                    evaluateJs("appPlayingAudioCallback(\"${med.dataSource}\",${med.currentPosition / 1000.0F})")
                }.also {
                    playerDisposables[params] = it
                }

            // 开始播放
            med.start()
        }
        // Completion clears this URL's map entries and releases the player, so a finished clip
        // needs no appAudioStop.
        player.setOnCompletionListener {
            // 播放结束
            evaluateJs("appAudioPlayCallback(\"${it.dataSource}\")")
            AppConfig.isDebug.printDebug("${it.dataSource} 结束啦")
            players.remove(it.dataSource)
            playerDisposables[it.dataSource]?.dispose()
            playerDisposables.remove(it.dataSource)
            it.release()
        }
        // The player is registered before prepareAsync, so appAudioStop or onPause during
        // preparation can still release it.
        players[params] = player
        player.prepareAsync()
    }

    /**
     * Copies the page's JSON fields into a PayReq; openId comes from "orderId". dispatchIntent's
     * actionWechatPayReturn branch handles codes 0, -1 and -2.
     */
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
        req.openId = json.getString("orderId")
        AppConfig.wxApi?.sendReq(req)
    }

    override fun padPaySuccess() {
        // Nothing opens when no target page is set.
        context?.openWeb(AppConfig.targetPage ?: return)
    }

    override fun openWechat(message: String) {
        // The message is copied to the clipboard in every case. WeChat opens unless the API
        // reports it missing; a null wxApi does nothing.
        val manager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        manager?.text = message
        val api = AppConfig.wxApi
        if (api != null && !api.isWXAppInstalled) {
            toast("您没有安装微信")
        } else {
            AppConfig.wxApi?.openWXApp()
        }
    }

    override fun hiddenBackButton() {
        listener?.hideBackButton()
    }

    override fun showBackButton() {
        listener?.showBackButton()
    }

    override fun getCidFromApp() {
        evaluateJs("getCidResult(\"$cid\")")
    }

    override fun openNewWebviewPage(data: String) {
        val params = JsonWrapper(data)
        // Orientation 0 keeps portrait only if the host is portrait now; 1 and any unknown value
        // give portrait; 2 gives landscape. isBlackStatus 1 sets both the no-status and
        // black-status flags.
        val orientation = params.getInt("orientation")
        val blackStatus = params.getInt("isBlackStatus") == 1
        val portrait = when (orientation) {
            0 -> getHostActivity()?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> true
            2 -> false
            else -> true
        }
        val url = params.getString("url")
        if (url.isNullOrEmpty()) {
            toast("暂时无法打开")
            return
        }
        getHostActivity()?.openWeb(url, isNoStatus = blackStatus, isBlackStatus = blackStatus, isPortrait = portrait)
    }

    /**
     * shareType 0 shares a web page and 1 an image; other types do nothing. session is mapped to a
     * scene in sendMessage.
     */
    override fun weChatShare(o: String) {
        val params = JsonWrapper(o)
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
                // Without imgUrl, the link goes out with no thumbnail.
                if (imgUrl == null) {
                    sendMessage(message, session)
                    return
                }
                val thumb = shareThumb
                if (thumb == null || shareThumbUrl != imgUrl) {
                    // On a cache miss, a non-cancelable dialog covers the Glide load, and
                    // ShareThumbnailTarget sends the message whether the load succeeds or fails.
                    getHostActivity()?.showLoadingDialog("正在拉起微信...", cancelable = false)?.let { dialog ->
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
                // An image already in the md5-named cache file is sent without downloading.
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
                // After a successful download, the image is sent and also saved to the album. An
                // error or a false result shows the retry toast.
                getHostActivity()?.showLoadingDialog("正在加载图片...", downloadImage(imgUrl), { result, error ->
                    if (error != null) {
                        toast("分享失败，请重试")
                        return@showLoadingDialog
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

    /**
     * Each request gets a millisecond transaction id. Session 0 uses the SDK's chat scene (0), and
     * any other value uses the timeline scene (1).
     */
    internal fun sendMessage(message: WXMediaMessage, session: Int) {
        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = message
        req.scene = if (session == 0) 0 else 1
        AppConfig.wxApi?.sendReq(req)
    }

    private fun shareFile(url: String): File {
        // The same URL always maps to the same file in the "share" dir, so this file is also the
        // download cache.
        val name = url.md5().toString()
        val dir = StorageUtils.getDirPath("share")
        return File(dir, name)
    }

    private fun downloadImage(url: String): Observable<Boolean> {
        val file = shareFile(url)
        // Emits the downloader's Boolean on the main thread; the download itself runs on io.
        return Observable.fromCallable(ShareImageDownloader(url, file))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun saveImageToPhotosAlbum(data: String) {
        val imgUrl = JsonWrapper(data).getString("imgUrl")
        if (imgUrl.isNullOrEmpty()) {
            toast("图片不存在")
            return
        }
        val file = shareFile(imgUrl)
        // An existing cached file counts as already saved, so only the toast is shown.
        if (file.exists()) {
            toast("图片已保存至相册")
            return
        }
        // After download, the toast appears only from saveToAlbum's completion callback.
        getHostActivity()?.showLoadingDialog("正在保存图片...", downloadImage(imgUrl), { result, error ->
            if (error != null) {
                toast("保存失败，请重试")
                return@showLoadingDialog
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

    override fun toLogin(phone: String, code: String, country: String, source: String) {
        // Code 200 stores the token and id in prefs and in AppConfig, then calls loginSuccess().
        // Other codes call loginError with the code and a JSONObject.quote'd message, which makes
        // a valid JS string literal. A request failure reports -1.
        AppConfig.api.loginByPhone(phone, code, country, source)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.code == 200) {
                    PrefsHelper.putString("token", it.token)
                    PrefsHelper.putString("putaoid", it.putaoid.toString())
                    AppConfig.token = it.token
                    AppConfig.drataviaId = it.putaoid.toString()

                    evaluateJs("loginSuccess()")
                } else {
                    evaluateJs("loginError(${it.code},${JSONObject.quote(it.msg)})")
                }
            }, {
                evaluateJs("loginError(-1,\"登录失败，请重试\")")
            }).addToDisposeBag(disposables)
    }

    override fun appLogin() {
        val intent = Intent(requireActivity(), LoginActivity::class.java)
        // When LoginActivity's result callback runs, the page is told through appLoginSuccess().
        requireActivity().launchActivity(intent, null, null) {
            // 登录成功
            evaluateJs("appLoginSuccess()")
        }
    }
}
