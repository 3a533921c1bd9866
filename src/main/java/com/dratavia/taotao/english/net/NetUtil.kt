/*
 * Holds one lazily created NetUtil whose api and wxApi are Retrofit implementations built over a
 * single shared OkHttpClient, along with page URLs for web screens. The companion's client is
 * initialized when the class loads, before any instance's init block reads it. Both Retrofit
 * instances use Gson for bodies and RxJava2 call adapters, so interface methods can return
 * Observable.
 */
package com.dratavia.taotao.english.net

import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.utils.RequestInterceptor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

class NetUtil {

    val api: Api
    val wxApi: WxApi
    companion object {
        /**
         * SYNCHRONIZED lazy builds the instance only once, even when several threads touch it for
         * the first time at the same moment.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            NetUtil()
        }
        // 用户协议
        private var userProtocolUrl = "https://www.english-course.example/onlinepages/course_assist/u/userProtocol.html"
        /**
         * Appends the current time in milliseconds, e.g. "…userProtocol.html?time=<millis>", so
         * each call gives a distinct URL that a URL-keyed cache cannot match.
         */
        fun getUserProtocolUrlWithTime(): String {
            return "$userProtocolUrl?time=${System.currentTimeMillis()}"
        }
        //隐私政策
        private var privacyUrl = "https://www.english-course.example/onlinepages/course_assist/u/privacy.html"
        fun getPrivacyUrlWithTime(): String {
            return "$privacyUrl?time=${System.currentTimeMillis()}"
        }
        //邀请函
        private val inviteMessageUrl = "https://www.english-course.example/onlinepages/activity/invite_friend_app/invite_message.html"
        //课程价目表
        private var courseBuyUrl = "https://www.english-course.example/onlinepages/activity/course_buy/"
        //星级评价
        var evaluationUrl = "https://www.english-course.example/onlinepages/course_assist/evaluation/?page=list"
            private set

        private val interceptor = RequestInterceptor.InterceptorHolder().instance

        /**
         * Connect, read and write each time out after 5000 ms, and the interceptor runs on every
         * request from both Retrofit instances.
         */
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(5000L, TimeUnit.MILLISECONDS)
                .addInterceptor(interceptor)
                .build()
    }

    init {
        val retrofit = Retrofit.Builder()
                .baseUrl(AppConfig.serverUrl("https://www.english-course.example"))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        api = retrofit.create(Api::class.java)

        // Uses the same client and converters as api, but a separate base URL for WxApi's paths.
        val wxRetrofit = Retrofit.Builder()
                .baseUrl(AppConfig.serverUrl("https://api.weixin.qq.com"))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        wxApi = wxRetrofit.create(WxApi::class.java)
    }
}
