package com.dratavia.taotao.english.web

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.webkit.ValueCallback
import android.widget.TextView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** The system web view under X5 (no X5 core here), keeping every script the app evaluates in the page. */
@Implements(android.webkit.WebView::class)
class X5Scripts : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
    companion object { val scripts = mutableListOf<String>() }
}

/** X5WebActivity opened on a page (as openWeb starts it), with what the page sees and calls. */
class X5Page(val intent: Intent) {
    constructor(url: String, cid: String = "0_0_0") : this(Intent(app, X5WebActivity::class.java).putExtra("url", url).putExtra("cid", cid))

    val controller = Robolectric.buildActivity(X5WebActivity::class.java, intent).setup()
    val activity: X5WebActivity get() = controller.get()
    val sys get() = activity.findViewById<com.tencent.smtt.sdk.WebView>(R.id.x5_webview).view as android.webkit.WebView
    val web get() = shadowOf(sys)
    val scripts = X5Scripts.scripts

    init {
        idle()
        // The screen adds its fragment after onCreate returns, from a posted message.
        StandIn.waitFor("the page's web view") { activity.findViewById<android.view.View>(R.id.x5_webview) != null }
    }

    val android get() = web.getJavascriptInterface("android") as AndroidInterface
    val fragment get() = activity.supportFragmentManager.fragments.filterIsInstance<X5WebViewFragment>().single()

    /** Calls the page makes on window.android and window.ASRBridge. */
    fun js(call: AndroidInterface.() -> Unit) = android.call().also { idle() }
    fun asr(call: ASRBridge.() -> Unit) = (web.getJavascriptInterface("ASRBridge") as ASRBridge).call().also { idle() }

    /** The last script starting so, waiting for it. */
    fun script(prefix: String, seconds: Int = 10): String {
        StandIn.waitFor(prefix, seconds) { scripts.any { it.startsWith(prefix) } }
        return scripts.last { it.startsWith(prefix) }
    }

    fun started(c: Class<*>): Intent {
        val next = shadowOf(activity).nextStartedActivityForResult?.intent ?: shadowOf(activity).nextStartedActivity
        assertEquals(c.name, next.component!!.className)
        return next
    }

    fun returnFrom(intent: Intent) = shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent())

    companion object {
        val app = RuntimeEnvironment.getApplication()!!
        /** Requests handed to WeChat (which isn't installed: they stop there). */
        val sent = mutableListOf<BaseReq>()

        fun setUp() {
            ShadowChoreographer.setPaused(true)
            X5Scripts.scripts.clear()
            sent.clear()
            // A phone with a camera, whose user allowed what the screen asks.
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            val wx = AppConfig.wxApi!!
            AppConfig.wxApi = Proxy.newProxyInstance(X5Page::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
                if (m.name == "sendReq") sent += args[0] as BaseReq
                m.invoke(wx, *(args ?: arrayOf()))
            } as IWXAPI
        }

        /** Runs the main looper a frame on: with frames paused, a pending layout holds back other messages. */
        fun idle(ms: Long = 100) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

        fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_content).text.toString()
    }
}
