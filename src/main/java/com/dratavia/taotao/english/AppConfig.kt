package com.dratavia.taotao.english

import android.graphics.Typeface
import android.os.Build
import com.dratavia.taotao.english.bean.Template
import com.dratavia.taotao.english.bean.User
import com.dratavia.taotao.english.net.Api
import com.dratavia.taotao.english.net.NetUtil
import com.dratavia.taotao.english.net.WxApi
import com.dratavia.taotao.english.utils.PrefsHelper
import com.google.gson.Gson
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * The app's shared state and settings: the signed-in user and session, the device flags, the
 * broadcast actions and request codes, and the backend services. The session values are kept in
 * PrefsHelper under the keys the rest of the app reads ("userInfo", "token", "putaoid").
 */
object AppConfig {

    @JvmStatic val gson: Gson = Gson()

    /**
     * The address to call for a server URL written into the app: the system property
     * "taotao.server.HOST" (or "taotao.server" for every host), as scheme://host[:port], takes the
     * place of the URL's own scheme and host; without it the URL is used as written.
     */
    @JvmStatic fun serverUrl(url: String): String {
        val host = Regex("^https?://([^/:]+)").find(url)?.groupValues?.get(1) ?: return url
        val server = System.getProperty("taotao.server.$host") ?: System.getProperty("taotao.server") ?: return url
        return server.trimEnd('/') + url.replaceFirst(Regex("^https?://[^/]+"), "")
    }

    /** The backend (net/Api.kt). */
    @JvmStatic val api: Api get() = NetUtil.instance.api

    /** WeChat's web API (net/WxApi.kt). */
    @JvmStatic val wxWebApi: WxApi get() = NetUtil.instance.wxApi

    @JvmStatic var wxApi: IWXAPI? = null

    @JvmStatic var wechatAppId: String = "YOUR_WECHAT_APP_ID"

    @JvmStatic var wechatAppSecret: String = "YOUR_WECHAT_APP_SECRET"

    /** The signing pair of NetworkUtils.buildCommonParams; the key ships with the build. */
    @JvmStatic var channelName: String = "taotao_android"

    @JvmStatic var channelKey: String = "YOUR_CHANNEL_KEY"

    @JvmStatic var user: User? = null
        set(value) {
            field = value
            PrefsHelper.putString("userInfo", if (value == null) "" else gson.toJson(value))
        }

    @JvmStatic var token: String
        get() = PrefsHelper.getString("token").orEmpty()
        set(value) {
            PrefsHelper.putString("token", value)
        }

    /** The user id, sent as "putaoid". */
    @JvmStatic var drataviaId: String
        get() = PrefsHelper.getString("putaoid").orEmpty()
        set(value) {
            PrefsHelper.putString("putaoid", value)
        }

    /** A session holds a token; a logout or an expired session (499) clears it. */
    @JvmStatic var isLoggedIn: Boolean
        get() = token.isNotEmpty()
        set(value) {
            if (!value) token = ""
        }

    @JvmStatic var phoneNum: String = ""

    @JvmStatic var template: Template? = null

    /** True on a tablet: App.onCreate sets it from the check_pad layout. */
    @JvmStatic var isPad: Boolean = false

    @JvmStatic var isDebug: Boolean = false

    /** The install channel (Bugly's app channel). */
    @JvmStatic var installChannel: String = ""

    /** The current network type, set by GlobalBroadcast. */
    @JvmStatic var networkType: String = ""

    /** A headset is plugged in (wired or Bluetooth). */
    @JvmStatic var headsetConnected: Boolean = false

    @JvmStatic var nickName: String = ""

    @JvmStatic var appName: String = ""

    @JvmStatic var targetPage: String? = null

    @JvmStatic var boldTypeface: Typeface? = null

    @JvmStatic var logTag: String = "taotao"

    /** The "data" of the link that opened SplashActivity or WelcomeActivity, JSON, handled by BaseActivity on resume. */
    @JvmStatic var splashLinkMessage: String? = null

    @JvmStatic var welcomeLinkMessage: String? = null

    @JvmStatic val supportedAbis: String = Build.SUPPORTED_ABIS?.joinToString(",").orEmpty()

    @JvmStatic fun isSmallScreen(): Boolean {
        val metrics = App.getInstance().resources.displayMetrics
        return metrics.heightPixels / metrics.density < 600
    }

    private const val ACTION = "com.dratavia.taotao.english."
    @JvmStatic val actionNetChanged = ACTION + "netChanged"
    @JvmStatic val actionRegisterSuccess = ACTION + "registerSuccess"
    @JvmStatic val actionRefresh = ACTION + "refresh"
    @JvmStatic val actionWechatReturn = ACTION + "wechatReturn"
    @JvmStatic val actionWechatPayReturn = ACTION + "wechatPayReturn"
    @JvmStatic val actionNameReturn = ACTION + "nameReturn"
    @JvmStatic val actionNotTell = ACTION + "notTell"
    @JvmStatic val actionNotTellCancel = ACTION + "notTellCancel"
    @JvmStatic val actionGotoLesson = ACTION + "gotoLesson"
    @JvmStatic val actionUpdateHome = ACTION + "updateHome"
    @JvmStatic val actionActivityClose = ACTION + "activityClose"
    @JvmStatic val actionChangeUser = ACTION + "changeUser"
    @JvmStatic val actionSetClose = ACTION + "setClose"
    @JvmStatic val actionXunfeiError = ACTION + "xunfeiError"
    @JvmStatic val actionExperience = ACTION + "experience"
    @JvmStatic val trialLessonAction = ACTION + "trialLesson"

    const val requestCodeFirst = 1
    const val requestCodeSecond = 2
    const val resultCodeReload = 9
    const val requestCodeTenth = 10
}
