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

import io.a.e_2

import okhttp3.MultipartBody

interface Api {

    @POST(value = "/course_v2/user/login/wx")
    fun loginWx(
            @Body body: Any,
            @Query(value = "code") code: String
    ): e_2<LoginWxResult>

    @POST(value = "/course_v2/user/phone/check")
    fun checkPhone(
            @Body body: Any,
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "channel") channel: Int,
            @Query(value = "code") code: String
    ): e_2<CheckResult>

    @POST(value = "/course_v2/user/reg/third")
    fun registerThird(
            @Body body: Any,
            @Query(value = "code") code: String, // third code
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "channel") channel: Int,
            @Query(value = "vcode") vcode: String
    ): e_2<RegThirdResult>

    @POST(value = "course/app/bind_wx")
    fun bindWx(
            @Body body: Any
    ): e_2<LoginResult>

    @GET(value = "course/app/add_user")
    fun addUser(
            @Query(value = "gender") gender: String,
            @Query(value = "photoUrl") photoUrl: String,
            @Query(value = "enName") enName: String,
            @Query(value = "birth") birth: String
    ): e_2<LoginResult>

    @POST(value = "course/app/upload_image")
    @Multipart
    fun uploadImage(
            @Part part: MultipartBody.Part
    ): e_2<UploadResult>

    @GET(value = "course/app/unbind_wx")
    fun unbindWx(): e_2<LoginResult>

    @GET(value = "course/app/v3/user")
    fun getUser_v3(): e_2<User>

    @GET(value = "course/app/keep_alive")
    fun keepAlive(): e_2<LoginResult>

    @GET(value = "course/app/kid_names")
    fun getKidNames(): e_2<KidName>

    /**
     * 获取模版信息
     */
    @GET(value = "course/auth/template_info")
    fun getTemplate(@Query(value = "appVersion") appVersion: String): e_2<Template>

    /**
     * 获取暂停按钮信息
     */
    @GET(value = "course/app/pause_button")
    fun fetchPauseButton(@Query("value") value: Int): e_2<PauseButtonResult>

    /**
     * 获取国家码
     */
    @GET(value = "/course_v2/user/country/codes")
    fun getCountryCodes(): e_2<CountryCodeResult>

    /**
     * 标记跟读指导已读
     */
    @GET(value = "course/auth/instruction_finished")
    fun markInstructionFinished(@Query("instructionID") instructionId: Long): e_2<NetResult<Any>>

    /**
     * 开课
     */
    @GET(value = "course/order/app/openCourse")
    fun openCourse(@Query(value = "level") level: Int): e_2<NetResult<Any>>

    /**
     * 获取用户的默认级别
     */
    @GET(value = "course/order/app/defaultLevel")
    fun getDefaultLevel(): e_2<NetResult<UserLevel>>

    /**
     * 验证短信验证码
     */
    @GET(value = "/course_v2/user/messageCode/check")
    fun checkMessageCode(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "vcode") vcode: String
    ): e_2<VCodeCheckResult>

    @GET(value = "/course_v2/course/trial/userTrialLesson")
    fun getTrialLesson(
            @Query(value = "birthday") birthday: String
    ): e_2<TrialLessonResult>

    /**
     * 使用兑换码
     */
    @GET(value = "course/app/activity/useCode")
    fun useConversionCode(
            @Query(value = "conversionCode") conversionCode: String
    ): e_2<UseCodeResult>

    /**
     * 获取登录短信验证码
     */
    @GET(value = "/course_v2/user/login/messageCode")
    fun requestLoginMessageCode(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "vcode") vcode: String
    ): e_2<LoginMessgeCodeResult>

    /**
     * 获取短信验证码
     */
    @GET(value = "/course_v2/user/messageCode")
    fun requestMessageCode(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String
    ): e_2<CodeResult>

    /**
     * 手机登录
     */
    @GET(value = "course/auth/v2/login_phone")
    fun loginByPhone(
            @Query(value = "phone") phone: String,
            @Query(value = "vcode") vcode: String,
            @Query(value = "country_code") countryCode: String,
            @Query(value = "source") source: String
    ): e_2<LoginResult>

    /**
     * 密码登录
     */
    @GET(value = "/course_v2/user/taotao/login/pw")
    fun loginByPassword(
            @Query(value = "phone") phone: String,
            @Query(value = "pw") pw: String,
            @Query(value = "countryCode") countryCode: String
    ): e_2<LoginPwResult>

    /**
     * 设置密码
     */
    @GET(value = "/course_v2/user/password/set")
    fun setPassword(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "vcode") vcode: String,
            @Query(value = "pw") pw: String
    ): e_2<SetPwResult>

    /**
     * 重置密码
     */
    @GET(value = "/course_v2/user/password/reset")
    fun resetPassword(
            @Query(value = "phone") phone: String,
            @Query(value = "countryCode") countryCode: String,
            @Query(value = "vcode") vcode: String,
            @Query(value = "pw") pw: String
    ): e_2<ResetPwResult>

    /**
     * 验证token是否有效
     */
    @GET(value = "course/app/token/live")
    fun checkTokenLive(): e_2<NetResult<Any>>

    /**
     * 获取折扣商品
     * goodsId 商品 id
     */
    @GET(value = "/course/goods/goods/discountGood")
    fun getDiscountGoods(@Query(value = "goodsId") goodsId: Int): e_2<DiscountGoodsResult>

}
