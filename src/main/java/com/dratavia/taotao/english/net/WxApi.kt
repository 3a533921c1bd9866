/*
 * Declares calls to the second base URL in NetUtil; Kotlin default arguments fill the app id and
 * secret from AppConfig, plus fixed grant_type or type literals, so callers usually pass only the
 * value that varies. Replies are Observable<Any>, which Gson turns into untyped maps and lists.
 */
package com.dratavia.taotao.english.net

import com.dratavia.taotao.english.AppConfig

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import io.reactivex.Observable

interface WxApi {

    @POST(value = "sns/oauth2/access_token")
    fun getWxAccessToken(
            @Query(value = "code") code: String,
            @Query(value = "appid") appId: String = AppConfig.wechatAppId,
            @Query(value = "secret") secret: String = AppConfig.wechatAppSecret,
            @Query(value = "grant_type") grantType: String = "authorization_code"
    ): Observable<Any>

    @GET(value = "cgi-bin/token")
    fun getWxToken(
            @Query(value = "grant_type") grantType: String = "client_credential",
            @Query(value = "appid") appId: String = AppConfig.wechatAppId,
            @Query(value = "secret") secret: String = AppConfig.wechatAppSecret
    ): Observable<Any>

    /**
     * type defaults to 2 and is sent as its decimal number alongside the token.
     */
    @GET(value = "cgi-bin/ticket/getticket")
    fun getWxTicket(
            @Query(value = "access_token") accessToken: String,
            @Query(value = "type") type: Int = 2
    ): Observable<Any>
}
