/*
 * Rewrites every OkHttp request before sending it. It merges the configured headers, replaces the
 * User-Agent with one built from the OS version, device model, brand and supported ABIs, and then
 * drops the listed headers. It appends the common signed parameters from
 * NetworkUtils.buildCommonParams to the URL, and for POST requests with a form or multipart body
 * it prepends extra form fields. The rewritten request is logged and passed on, and any failure is
 * logged and rethrown.
 */
package com.dratavia.taotao.english.utils

import android.os.Build
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.extensions.logInfo
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

/**
 * 请求拦截器
 */
class RequestInterceptor private constructor() : Interceptor {

    /**
     * Values set here replace headers of the same name on the original request.
     */
    private val headers = hashMapOf<String, String>()
    /**
     * These fields are added only to POST requests whose body is a FormBody or MultipartBody;
     * other bodies pass through unchanged.
     */
    private val formFields = hashMapOf<String, String>()
    private val removedHeaders = arrayListOf<String>()

    @Suppress("NestedBlockDepth")
    override fun intercept(chain: Interceptor.Chain): Response {
        val originRequest = chain.request()
        val builder = originRequest.newBuilder()

        val headersBuilder = originRequest.headers().newBuilder()
        if (headers.isNotEmpty()) {
            for ((name, value) in headers) {
                headersBuilder[name] = value
            }
        }
        val sdkNumber = Build.VERSION.SDK_INT // 系统本身版本
        val sdkModel = Build.MODEL // 手机型号
        val sdkFactory = Build.BRAND // 手机厂家
        // Set after the custom headers, so it overrides a User-Agent from headers. Removals run
        // later, so a name in removedHeaders wins over both. A model or brand may hold non-ASCII
        // characters, which a plain header value refuses.
        headersBuilder.removeAll("User-Agent").addUnsafeNonAscii("User-Agent", "TaoTaoRelease/1.0.0/" + sdkNumber + "/" + sdkModel + "/" + sdkFactory + "/" + AppConfig.supportedAbis)
        if (removedHeaders.size > 0) {
            for (removedHeader in removedHeaders) {
                headersBuilder.removeAll(removedHeader)
            }
        }
        builder.headers(headersBuilder.build())

        var request: Request? = originRequest

        // buildCommonParams always fills at least ten keys, so the URL is always rewritten.
        val queryParams = NetworkUtils.buildCommonParams()
        if (queryParams.isNotEmpty()) {
            // addQueryParams builds from builder, which already holds the new headers, so the
            // result carries both the header and URL changes. Later builder.build() calls keep the
            // new URL too.
            request = addQueryParams(originRequest.url(), builder, queryParams)
        }

        // 增加 form 表单字段，当前只处理 POST 请求和 FormBody 或 MultipartBody
        if (formFields.isNotEmpty() && request!!.method() == "POST") {
            val originBody = request.body()
            if (originBody is FormBody) {
                val newBodyBuilder = FormBody.Builder()
                for ((name, value) in formFields) {
                    newBodyBuilder.add(name, value)
                }

                // The token goes after the extra fields and before the original ones.
                val token = AppConfig.token
                if (!token.isNullOrEmpty()) {
                    newBodyBuilder.add("token", token)
                }
                (0 until originBody.size()).forEach {
                    newBodyBuilder.add(originBody.encodedName(it), originBody.value(it))
                }
                builder.post(newBodyBuilder.build())
                request = builder.build()

            } else if (originBody is MultipartBody) {
                // The rebuilt body is always multipart/form-data, whatever subtype the original
                // had. It keeps every original part after the added fields.
                val newBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                for ((name, value) in formFields) {
                    newBodyBuilder.addFormDataPart(name, value)
                }

                val originParts = originBody.parts()
                if (originParts.size > 0) {
                    for (part in originParts) {
                        newBodyBuilder.addPart(part)
                    }
                }
                builder.post(newBodyBuilder.build())
                request = builder.build()
            }
        }
        com.orhanobut.logger.Logger.i("请求地址：${request?.url()} 请求类型：${request?.method()}")
        val response: Response
        try {
            // Errors are logged with the final URL and rethrown, so the caller still receives
            // them.
            response = chain.proceed(request!!)
        } catch (t: Throwable) {
            "请求失败，请求地址：${request?.url()}，错误原因：${t.message} | ${t.localizedMessage}".logInfo("NET")
            throw t
        }
        "请求成功，请求地址：${request?.url()}".logInfo("NET")
        return response
    }

    private fun addQueryParams(url: HttpUrl, requestBuilder: Request.Builder, queryParams: Map<String, Any?>): Request? {
        val urlBuilder = url.newBuilder()
        if (queryParams.isNotEmpty()) {
            for ((name, value) in queryParams) {
                // A parameter already in the URL is left as it is. Example: a URL with ts=5 keeps
                // ts=5 and gets no second ts. A null value is added as the text null.
                if (url.queryParameter(name) == null) {
                    urlBuilder.addQueryParameter(name, value.toString())
                }
            }
            val newUrl = urlBuilder.build()
            requestBuilder.url(newUrl)
            return requestBuilder.build()
        }
        // This is reached only for an empty map, which the caller already skips.
        return null
    }

    class InterceptorHolder {
        /**
         * Each holder creates its own interceptor, because the constructor is private to
         * RequestInterceptor.
         */
        val instance = RequestInterceptor()
    }
}
