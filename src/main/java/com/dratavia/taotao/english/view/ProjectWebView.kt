/*
 * A WebView that applies a fixed set of settings, shows a thin progress bar as its own child, and
 * installs its own page and chrome clients that forward events to customWebViewClient,
 * customWebChromeClient and titleReceivedListener. On each page start a flag is reset, so that
 * once progress passes 10 a script runs that defines global functions calling through to
 * window.android. When a load finishes with homework set, a signed JSON object is passed to the
 * page's getGrapesUrlResult, and a failing main-frame load is replaced by a page from the app's
 * assets. A nonzero corner_size attribute rounds the top-left corner when drawing.
 */
package com.dratavia.taotao.english.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.annotation.RequiresApi

import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.evaluateJs
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.md5Hex
import com.dratavia.taotao.english.extensions.show
import com.tencent.bugly.crashreport.CrashReport

import java.io.InputStreamReader

import org.json.JSONObject

class ProjectWebView
@JvmOverloads
constructor(context: Context,
            attributeSet: AttributeSet? = null,
            defStyleAttr: Int = Resources.getSystem().getIdentifier("webViewStyle", "attr", "android")) : WebView(context, attributeSet, defStyleAttr) {

    // Read from the corner_size attribute in init; a value of 0 turns clipping off in onDraw.
    private var cornerRadius: Float = 0f
    // Cleared in onPageStarted and set in onProgressChanged, so jsCode runs at most once per page
    // start.
    private var jsInjected = false
    private var errorPageShown = false
    // Each function here only forwards its argument to the same-named method on window.android, so
    // the page can call it as a plain global.
    val jsCode = """
                var sendGrapes = function(params) {
                window.android.sendGrapes(params);
                };
                var appAudioPlay = function(params) {
                window.android.appAudioPlay(params);
                };
                var appPicbookAudioPlay = function(params) {
                window.android.appPicbookAudioPlay(params);
                };
                var appPlayRecord = function() {
                window.android.appPlayRecord();
                };
                var closeH5FromApp = function() {
                window.android.closeH5FromApp();
                };
                var startIFlyRecording = function(params) {
                window.android.startIFlyRecording(params);
                };
                var stopIFlyRecording = function() {
                window.android.stopIFlyRecording();
                };
                var gotoLesson = function() {
                window.android.gotoLesson();
                };
                var pingbackASRInfo = function(params) {
                window.android.pingbackASRInfo(params);
                };
                var callReplayPage = function(params){
                window.android.callReplayPage(params);
                };
                var appAudioStop = function(params){
                window.android.appAudioStop(params);
                };
                var appAudioPause = function(params){
                window.android.appAudioPause(params);
                };
                var appAudioGoOnPlay = function(params){
                window.android.appAudioGoOnPlay(params);
                };
                var startPicbookRecording = function(params){
                window.android.startPicbookRecording(params);
                };
                var stopPicbookRecording = function(){
                window.android.stopPicbookRecording();
                };
                var appStopRecord = function(){
                window.android.appStopRecord();
                };
                var sendMainLessonUrl = function(params){
                window.android.sendMainLessonUrl(params);
                };
                var weChatShare = function(params){
                window.android.weChatShare(params);
                };
                    """.trimIndent()

    // Horizontal bar added as a child view: it is shown at 30 on page start, moved up by progress
    // events and faded out on finish.
    private var progressBar: ProgressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    var customWebViewClient: WebViewClient? = null
    var customWebChromeClient: WebChromeClient? = null
    var titleReceivedListener : TitleReceivedListener? = null
    var cid: String? = null
    var homework = false

    init {
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ProjectWebView)
        cornerRadius = typedArray.getDimension(R.styleable.ProjectWebView_corner_size, 0.0f)
        typedArray.recycle()

        overScrollMode = View.OVER_SCROLL_NEVER

        progressBar.max = 100
        progressBar.progressDrawable = context.resources.getDrawable(R.drawable.webview_progress)
        addView(progressBar)

        progressBar.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Density is truncated before multiplying: at density 2.75 the bar is 3 × 2 = 6px high,
        // not 8.25px.
        progressBar.layoutParams.height = 3 * resources.displayMetrics.density.toInt()

        if (Build.VERSION.SDK_INT < 17) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = false
        }

        // Fixed at 100 so that page text is not scaled by the system font size.
        settings.textZoom = 100
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.pluginState = WebSettings.PluginState.ON
        settings.mediaPlaybackRequiresUserGesture = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.defaultTextEncodingName = "UTF-8"

        //5.0以上https页面可加载http的图片和音视频，不加载http的脚本等可执行内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }



        // Installed through super so that these wrappers are the real clients; each does its own
        // work and also calls customWebViewClient.
        super.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Reset here so that the bridge script runs again for the new page.
                jsInjected = false
                progressBar.show()
                if (Build.VERSION.SDK_INT >= 24) {
                    // The bar starts at 30, and onProgressChanged only moves it once progress
                    // passes 30, so it does not fall back below this start during the load.
                    progressBar.setProgress(30, true)
                } else {
                    progressBar.progress = 30
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // This overload is forwarded only on API 23 and later.
                if (Build.VERSION.SDK_INT >= 23) {
                    customWebViewClient?.onReceivedError(view, request, error)
                }
                // Only the page itself failing shows the error page, not one of its images or files.
                if (request?.isForMainFrame == false) return
                try {
                    errorPageShown = true
                    // The asset is read whole into a string and loaded with no base URL; any
                    // exception while doing so is caught and ignored.
                    val stream = context.assets.open("error_true.html")
                    val reader = InputStreamReader(stream)
                    val content = reader.readText()
                    this@ProjectWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Reports the error description and the view's URL to the crash report
                        // service as a caught exception.
                        CrashReport.postCatchedException(Throwable(error?.description?.toString() + "--" + (view?.url)))
                    }
                } catch (e: Exception) {

                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if(homework){
                    val json = JSONObject()
                    json.put("putaoid", AppConfig.drataviaId)
                    // Seconds since the epoch; the same value goes into ts and into the signature.
                    val nowTs = System.currentTimeMillis() / 1000
                    json.put("ts", nowTs)
                    json.put("cid",cid)
                    json.put("uuid", AppConfig.channelName)
                    json.put("token", AppConfig.token)
                    json.put("from", if (AppConfig.isPad) "android_pad" else "android")
                    // The signature input joins channelName, drataviaId (or nothing when null),
                    // the seconds and channelKey with no separator: for channel c, no id, ts 100
                    // and key k it is the MD5 hex of c100k.
                    val text = AppConfig.channelName + (AppConfig.drataviaId ?: "") + nowTs + AppConfig.channelKey
                    json.put("sign", (text).md5Hex())
                    val content = json.toString()
                    // The JSON text is spliced in as an object literal argument.
                    this@ProjectWebView.evaluateJs("getGrapesUrlResult($content)")
                }
                val aa = AlphaAnimation(1f, 0f);//由透明度1-0，完成消失效果
                aa.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(p0: Animation?) {

                    }

                    // Only after the 300ms fade is the bar hidden and reset to 0 for the next
                    // load.
                    override fun onAnimationEnd(p0: Animation?) {
                        progressBar.hide()
                        progressBar.progress = 0
                    }

                    override fun onAnimationStart(p0: Animation?) {

                    }

                })
                aa.duration = 300
                progressBar.startAnimation(aa)
                customWebViewClient?.onPageFinished(view, url)
                super.onPageFinished(view, url)

            }

            @RequiresApi(24)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // With no custom client, false lets the WebView load the URL itself; the String
                // overload below follows the same rule.
                return customWebViewClient?.shouldOverrideUrlLoading(view, request) ?: false
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return customWebViewClient?.shouldOverrideUrlLoading(view, url) ?: false
            }
        })

        super.setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                customWebChromeClient?.onReceivedTitle(view, title)
                titleReceivedListener?.onTitleReceived(title)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Called on every progress event to enable the crash report JavaScript monitor for
                // this view.
                CrashReport.setJavascriptMonitor(view, true)
                super.onProgressChanged(view, newProgress)
                customWebChromeClient?.onProgressChanged(view, newProgress)
                // Runs jsCode the first time progress exceeds 10 after a page start, rather than
                // waiting for onPageFinished.
                if(!jsInjected && newProgress > 10){
                    jsInjected = true
                    this@ProjectWebView.evaluateJs(jsCode, null)
                }
                // Progress of 30 or less is ignored, so the bar stays at its starting 30: 25
                // leaves it at 30, and 60 moves it to 60.
                if (newProgress > 30) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        progressBar.setProgress(newProgress, true)
                    } else {
                        progressBar.progress = newProgress
                    }
                }
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                customWebChromeClient?.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                customWebChromeClient?.onHideCustomView()
            }
        })
    }

    override fun onDraw(canvas: Canvas?) {
        // The clip rectangle follows scrollY, so the rounded corner stays at the visible top; the
        // radius array rounds only the top-left corner.
        if (cornerRadius != 0f) {
            val path = Path()
            val rectF = RectF(0f, scrollY.toFloat(), scrollX.toFloat() + measuredWidth, scrollY.toFloat() + measuredHeight)
            path.addRoundRect(rectF, floatArrayOf(cornerRadius, cornerRadius, 0f, 0f, 0f, 0f, 0f, 0f), Path.Direction.CW)
            canvas?.clipPath(path)
        }
        super.onDraw(canvas)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // false clears only the in-memory cache, and disk files stay.
        clearCache(false)
    }

    // Receives the page title, possibly null, after customWebChromeClient has been given it.
    interface  TitleReceivedListener{
        fun onTitleReceived(title : String?)
    }

}
