/*
 * Declares the backend endpoints as a Retrofit interface; NetUtil creates its implementation
 * against one base URL, and every method returns an RxJava Observable that sends the request when
 * subscribed. Paths starting with "/" resolve from the host root and drop any path the base URL
 * has, while paths without it resolve relative to the base URL. The phone sign-up methods share
 * phone, countryCode and vcode query values, with vcode carrying the SMS code that
 * checkMessageCode verifies. The Gson converter turns @Body parameters typed Any into JSON,
 * whatever object the caller passes.
 */
package com.dratavia.taotao.english.net

import com.dratavia.taotao.english.bean.CheckResult
import com.dratavia.taotao.english.bean.CodeResult
import com.dratavia.taotao.english.bean.CountryCodeResult
import com.dratavia.taotao.english.bean.DiscountGoodsResult
import com.dratavia.taotao.english.bean.KidName
import com.dratavia.taotao.english.bean.LoginMessgeCodeResult
import com.dratavia.taotao.english.bean.LoginPwResult
import com.dratavia.taotao.english.bean.LoginResult
import com.dratavia.taotao.english.bean.LoginWxResult
import com.dratavia.taotao.english.bean.NetResult
import com.dratavia.taotao.english.bean.PauseButtonResult
import com.dratavia.taotao.english.bean.RegThirdResult
import com.dratavia.taotao.english.bean.ResetPwResult
import com.dratavia.taotao.english.bean.SetPwResult
import com.dratavia.taotao.english.bean.Template
import com.dratavia.taotao.english.bean.TrialLessonResult
import com.dratavia.taotao.english.bean.UploadResult
import com.dratavia.taotao.english.bean.UseCodeResult
import com.dratavia.taotao.english.bean.User
import com.dratavia.taotao.english.bean.UserLevel
import com.dratavia.taotao.english.bean.VCodeCheckResult

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

import io.reactivex.Observable

import okhttp3.MultipartBody

/**
 * Every method is abstract: Retrofit's proxy turns each annotated call into an HTTP request, so a
 * new endpoint needs only its annotations and return type.
 */
interface Api {

    /**
     * Sends the code as a query parameter, while the body, built from whatever object is passed,
     * goes as JSON; Gson maps the reply to LoginWxResult.
     */
    @POST(value = "/course_v2/user/login/wx")
    fun loginWx(
            @Body body: Any,
            @Query(value = "code") code: String
    ): Observable<LoginWxResult>

    /**
     * A POST that still carries all of its inputs in the query string; channel is sent as its
     * decimal number, and body is serialized separately.
     */
    @POST(value = "/course_v2/user/phone/check")
    fun checkPhone(
            @Body body: Any,
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "channel") channel: Int,
            @Query(value = "code") code: String
    ): Observable<CheckResult>

    /**
     * Here code is the third-party code named in the inline note and is distinct from vcode; both
     * go in the query alongside phone and countryCode.
     */
    @POST(value = "/course_v2/user/reg/third")
    fun registerThird(
            @Body body: Any,
            @Query(value = "code") code: String, // third code
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "channel") channel: Int,
            @Query(value = "vcode") vcode: String
    ): Observable<RegThirdResult>

    /**
     * This path is relative, so it resolves under the base URL's path rather than at the host root
     * like the /course_v2 endpoints.
     */
    @POST(value = "course/app/bind_wx")
    fun bindWx(
            @Body body: Any
    ): Observable<LoginResult>

    /**
     * A GET whose four profile values Retrofit URL-encodes into the query string; all four are
     * non-null Strings, so Kotlin rejects null at the call site.
     */
    @GET(value = "course/app/add_user")
    fun addUser(
            @Query(value = "gender") gender: String,
            @Query(value = "photoUrl") photoUrl: String,
            @Query(value = "enName") enName: String,
            @Query(value = "birth") birth: String
    ): Observable<LoginResult>

    @POST(value = "course/app/upload_image")
    @Multipart
    fun uploadImage(
            @Part part: MultipartBody.Part
    ): Observable<UploadResult>

    /**
     * Takes no parameters, so the request carries only what the shared client's interceptor adds.
     */
    @GET(value = "course/app/unbind_wx")
    fun unbindWx(): Observable<LoginResult>

    /**
     * Its reply maps straight onto User rather than onto a NetResult wrapper.
     */
    @GET(value = "course/app/v3/user")
    fun getUser_v3(): Observable<User>

    /**
     * Returns the same LoginResult type as the login and bind calls.
     */
    @GET(value = "course/app/keep_alive")
    fun keepAlive(): Observable<LoginResult>

    /**
     * A GET with no parameters; Gson fills KidName from the reply.
     */
    @GET(value = "course/app/kid_names")
    fun getKidNames(): Observable<KidName>

    /**
     * 获取模版信息
     */
    @GET(value = "course/auth/template_info")
    fun getTemplate(@Query(value = "appVersion") appVersion: String): Observable<Template>

    /**
     * 获取暂停按钮信息
     */
    @GET(value = "course/app/pause_button")
    fun fetchPauseButton(@Query("value") value: Int): Observable<PauseButtonResult>

    /**
     * 获取国家码
     */
    @GET(value = "/course_v2/user/country/codes")
    fun getCountryCodes(): Observable<CountryCodeResult>

    /**
     * 标记跟读指导已读
     */
    @GET(value = "course/auth/instruction_finished")
    fun markInstructionFinished(@Query("instructionID") instructionId: Long): Observable<NetResult<Any>>

    /**
     * 开课
     */
    @GET(value = "course/order/app/openCourse")
    fun openCourse(@Query(value = "level") level: Int): Observable<NetResult<Any>>

    /**
     * 获取用户的默认级别
     */
    @GET(value = "course/order/app/defaultLevel")
    fun getDefaultLevel(): Observable<NetResult<UserLevel>>

    /**
     * 验证短信验证码
     */
    @GET(value = "/course_v2/user/messageCode/check")
    fun checkMessageCode(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "vcode") vcode: String
    ): Observable<VCodeCheckResult>

    /**
     * The birthday is sent as the caller's string, unchanged apart from URL encoding; no format is
     * enforced here.
     */
    @GET(value = "/course_v2/course/trial/userTrialLesson")
    fun getTrialLesson(
            @Query(value = "birthday") birthday: String
    ): Observable<TrialLessonResult>

    /**
     * 使用兑换码
     */
    @GET(value = "course/app/activity/useCode")
    fun useConversionCode(
            @Query(value = "conversionCode") conversionCode: String
    ): Observable<UseCodeResult>

    /**
     * 获取登录短信验证码
     */
    @GET(value = "/course_v2/user/login/messageCode")
    fun requestLoginMessageCode(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "vcode") vcode: String
    ): Observable<LoginMessgeCodeResult>

    /**
     * 获取短信验证码
     */
    @GET(value = "/course_v2/user/messageCode")
    fun requestMessageCode(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String
    ): Observable<CodeResult>

    /**
     * 手机登录
     */
    @GET(value = "course/auth/v2/login_phone")
    fun loginByPhone(
            @Query(value = "phone") phone: String,
            @Query(value = "vcode") vcode: String,
            @Query(value = "country_code") countryCode: String,
            @Query(value = "source") source: String
    ): Observable<LoginResult>

    /**
     * 密码登录
     */
    @GET(value = "/course_v2/user/taotao/login/pw")
    fun loginByPassword(
            @Query(value = "phone") phone: String,
            @Query(value = "pw") pw: String,
            @Query(value = "countryCode") countryCode: String
    ): Observable<LoginPwResult>

    /**
     * 设置密码
     */
    @GET(value = "/course_v2/user/password/set")
    fun setPassword(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "vcode") vcode: String,
            @Query(value = "pw") pw: String
    ): Observable<SetPwResult>

    /**
     * 重置密码
     */
    @GET(value = "/course_v2/user/password/reset")
    fun resetPassword(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "vcode") vcode: String,
            @Query(value = "pw") pw: String
    ): Observable<ResetPwResult>

    /**
     * 验证token是否有效
     */
    @GET(value = "course/app/token/live")
    fun checkTokenLive(): Observable<NetResult<Any>>

    /**
     * 获取折扣商品
     * goodsId 商品 id
     */
    @GET(value = "/course/goods/goods/discountGood")
    fun getDiscountGoods(@Query(value = "goodsId") goodsId: Int): Observable<DiscountGoodsResult>

}
