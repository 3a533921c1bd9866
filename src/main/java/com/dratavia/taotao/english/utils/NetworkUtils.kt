/*
 * Gathers network helpers: a connectivity check, the signed parameter map that buildQueryString
 * and RequestInterceptor attach to requests, a label for the active connection type, and a URL
 * fetch. buildCommonParams reads AppConfig afresh on each call, so every request gets a new
 * second-based timestamp and signature. fetchUrl wraps a blocking OkHttp call in UrlFetchCallable
 * and runs it on the RxJava io scheduler.
 */
package com.dratavia.taotao.english.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.extensions.md5Hex
import com.dratavia.taotao.english.net.NetUtil
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import okhttp3.Request

object NetworkUtils {

    /***------- 网络类型返回值 -------***/
    private const val TYPE_WIFI = 1
    private const val TYPE_2G = 2
    private const val TYPE_3G = 3
    private const val TYPE_4G = 4
    private const val TYPE_5G = 5

    /**
     * Returns a one-element array that holds false when there is no active network.
     */
    fun getNetworkAvailability(context: Context): Array<Boolean> {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connManager.activeNetworkInfo
        return arrayOf(activeNetwork?.isAvailable ?: false)
    }

    fun buildCommonParams(): HashMap<String, Any?> {
        val paramsMap = hashMapOf<String, Any?>()
        // Seconds, not milliseconds. The same value goes into the sign and into both ts and
        // starttime.
        val timestamp = System.currentTimeMillis() / 1000
        // Concatenated with no separators and drataviaId empty when null. Changing the order or any
        // part changes the sign.
        val signContent = AppConfig.channelName + AppConfig.drataviaId.orEmpty() + timestamp + AppConfig.channelKey
        val sign = signContent.md5Hex()//数字签名使用
        paramsMap.apply {
            clear()
            put("ts", timestamp)//系统时间戳
            put("appVersion", "1.0.0")
            put("starttime", timestamp)
            put("sign", sign)
            put("putaoid", AppConfig.drataviaId.orEmpty())
            put("uuid", AppConfig.channelName)
            put("NDevice", Build.BRAND + "-" + Build.MODEL)//客户端设备名称
            put("source", AppConfig.installChannel)
            put("networkType", AppConfig.networkType)
            put("from", if (AppConfig.isPad) {
                "taotao_android_pad"//来源平台
            } else {
                "taotao_android"//来源平台
            })
        }
        // The token is added after signing and only when non-empty, so it is not part of the
        // signed content.
        val token = AppConfig.token
        if (!token.isNullOrEmpty()) {
            paramsMap["token"] = token
        }
        return paramsMap
    }

    // 拼接
    fun buildQueryString(): String {
        // Every pair is followed by '&', so the result ends with one. Values are not URL-encoded,
        // and the order follows HashMap iteration. Example: a map holding only ts=1700 would give
        // "ts=1700&".
        val params = buildCommonParams()
        val paramsBuffer = StringBuffer()
        for ((name, value) in params) {
            paramsBuffer.append("$name=$value&")
        }
        return paramsBuffer.toString()
    }

    /**
     * Nothing runs until subscription. Each subscriber triggers its own request on an io thread,
     * and a non-200 status reaches onError.
     */
    fun fetchUrl(url: String): Observable<String?> {
        return Observable
                .fromCallable(UrlFetchCallable(url))
                .subscribeOn(Schedulers.io())
    }

    /**
     * 获取当前网络的类型
     */
    fun getNetworkType(context: Context): String {
        // Returns an empty string when the service is missing or no network is available.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return ""
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable) {
            return ""
        }

        // Wi-Fi is detected by connection type, and any other connection is labelled from its
        // mobile subtype.
        if (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
            return "wifi"
        } else {
            return when (activeNetworkInfo.subtype) {

                TelephonyManager.NETWORK_TYPE_GPRS->"2G"
                TelephonyManager.NETWORK_TYPE_EDGE->"2G"
                TelephonyManager.NETWORK_TYPE_CDMA->"2G"
                TelephonyManager.NETWORK_TYPE_1xRTT->"2G"
                TelephonyManager.NETWORK_TYPE_IDEN->"2G"

                TelephonyManager.NETWORK_TYPE_UMTS->"3G"
                TelephonyManager.NETWORK_TYPE_HSDPA->"3G"
                TelephonyManager.NETWORK_TYPE_EVDO_A->"3G"
                TelephonyManager.NETWORK_TYPE_EVDO_0->"3G"
                TelephonyManager.NETWORK_TYPE_EVDO_B->"3G"
                TelephonyManager.NETWORK_TYPE_EHRPD->"3G"
                TelephonyManager.NETWORK_TYPE_HSPA->"3G"
                TelephonyManager.NETWORK_TYPE_HSUPA->"3G"
                TelephonyManager.NETWORK_TYPE_LTE->"4G"
                // HSPA+ is counted as 3G, and only LTE maps to 4G.
                TelephonyManager.NETWORK_TYPE_HSPAP ->"3G"
                else ->{
                    //中国移动 联通 电信 三种3G制式
                    val subtypeName = activeNetworkInfo.subtypeName
                    if (subtypeName.equals("TD-SCDMA",true) || subtypeName.equals("WCDMA",true) || subtypeName.equals("CDMA2000",true)) {
                        "3G"
                    } else {
                        // Subtypes not matched above return the raw subtype name as the system
                        // reports it.
                        subtypeName
                    }
                }
            }
        }
    }
}

/**
 * Runs the request synchronously on the calling thread.
 */
private class UrlFetchCallable(private val url: String) : Callable<String?> {
    override fun call(): String? {
        return fetchBody()
    }

    fun fetchBody(): String? {
        // The use blocks close the response and body even when an exception is thrown. Only status
        // 200 yields the body text; any other code throws with the code in the message.
        return NetUtil.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code() == 200)
                response.body()?.use { it.string() }
            else
                throw Throwable("网络错误(${response.code()})")
        }
    }
}
