/*
 * Bridges a Flutter UI to native Android features. onCreate binds this activity to five method
 * channels, and onMethodCall dispatches each incoming call by its method name. Analytics and
 * crash-report calls forward their arguments to StatService or CrashReport and answer at once.
 * Profile calls keep their Result in pendingResult and answer it later: when the login or name
 * screen returns in onActivityResult, or when an RxJava profile save finishes on the main thread.
 * The cached user in AppConfig is read by sendUserInfo and written by signOut and by the two save
 * paths, and onDestroy disposes all save subscriptions together.
 */
package com.dratavia.taotao.english

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.launchMiniProgram
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.singleactivity.NameActivity
import com.dratavia.taotao.english.utils.DateUtils
import com.dratavia.taotao.english.utils.NetworkUtils
import com.dratavia.taotao.english.utils.toPhotoPath
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.stat.StatService
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class MainActivity : FlutterActivity(), MethodChannel.MethodCallHandler {

    /**
     * Collects every profile-save subscription so onDestroy can dispose them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Only one call can be waiting at a time: each deferred answer, whether from sendUserInfo, a
     * save callback or onActivityResult, goes to the Result stored most recently.
     */
    private lateinit var pendingResult: MethodChannel.Result

    /**
     * onActivityResult matches these request codes to tell the login screen's result from the name
     * screen's result.
     */
    private val loginRequestCode = 0x10
    private val nameRequestCode = 0x11

    /**
     * Kept as a field because onRestart pushes notLoggedIn to Flutter over this channel.
     */
    private lateinit var userChannel: MethodChannel

    /**
     * onCreate binds all five names to this same handler, so onMethodCall dispatches by method
     * name alone and ignores which channel a call came on.
     */
    private val gotoNativePageChannelName = "com.taotao.GotoNativePageChannel"
    private val userInfoChannelName = "com.taotao.UserInfoChannel"
    private val networkParamChannelName = "com.taotao.NetworkRequestParamChannel"
    private val buglyChannelName = "com.taotao.flutter_bugly"
    private val mtaChannelName = "com.taotao.MtaReportChannel"

    override fun onMethodCall(method: MethodCall, result: MethodChannel.Result) {
        print(method.method)
        // Only the calls answered later take the pending answer; the others answer at once.
        if (method.method in arrayOf("getUserInfo", "signOut", "setUserInfo", "getChangeUserName")) pendingResult = result
        when (method.method) {
            /**
             * 上报错误
             */
            "postCatchedException" -> {
                postException(method)
                result.success(null)
            }
            /**
             * 上报自定义事件
             */
            "trackCustomKeyValueEvent" -> {
                trackCustomEvent(method)
                result.success(null)
            }

            /**
             * 上报页面开始
             */
            "trackPageViewBegin" -> {
                trackPageBegin(method)
                result.success(null)
            }

            /**
             * 上报页面结束
             */
            "trackPageViewEnd" -> {
                trackPageEnd(method)
                result.success(null)
            }

            "openTeacherWeChat" -> openTeacherWeChat(result)

            "openMyWebView" -> {
                openWebView(method.argument("url"))
                result.success(null)
            }

            "getUserInfo" -> {
                // When logged in, the answer is built at once from AppConfig; otherwise it waits
                // until the login screen returns RESULT_OK.
                if (AppConfig.isLoggedIn) {
                    sendUserInfo()
                } else {
                    startLoginActivity()
                }
            }
            "signOut" -> {
                // The answer to signOut comes from onActivityResult once the login screen that
                // signOut opens reports success.
                signOut()
            }
            "setUserInfo" -> setUserInfo(method.arguments)
            "getChangeUserName" -> {
                // The chosen name reaches Flutter through onActivityResult, not here.
                openNameActivity()
            }
            "getParam" -> {
                val params = NetworkUtils.buildCommonParams()
                result.success(params)
            }
            else -> result.notImplemented()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart runs when the activity comes back after being stopped. Flutter is notified
        // only when no user is logged in at that point.
        if (!AppConfig.isLoggedIn) {
            userChannel.invokeMethod("notLoggedIn", "")
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun trackPageBegin(call: MethodCall) {
        // The page argument is optional; without it nothing is reported, but Flutter is still
        // answered with success.
        if (call.hasArgument("page")) {
            StatService.trackBeginPage(this, call.argument<String>("page"))
        }
    }

    private fun trackPageEnd(call: MethodCall) {
        if (call.hasArgument("page")) {
            StatService.trackEndPage(this, call.argument<String>("page"))
        }
    }

    private fun trackCustomEvent(call: MethodCall) {
        // Arguments that are not a map are ignored.
        if (call.arguments is Map<*, *>) {
            val keyValue = call.arguments as Map<String, Any?>
            // A missing event_id becomes the text "null" through the string template.
            val eventId = "${keyValue["event_id"]}"
            if (keyValue.size == 1) {
                val properties = Properties()
                for ((key, value) in arrayOf("" to "")) {
                    properties.setProperty(key, value)
                }
                StatService.trackCustomKVEvent(App.getInstance(), eventId, properties)
            } else {
                // Every entry, including event_id itself, becomes a string property, so {event_id:
                // "a", n: 3} sends event_id=a and n=3.
                val properties = Properties()
                keyValue.forEach { item ->
                    properties.setProperty("${item.key}", "${item.value}")
                }
                StatService.trackCustomKVEvent(App.getInstance(), eventId, properties)
            }
        }
    }

    private fun postException(call: MethodCall) {
        val crashMsg = if (call.hasArgument("crash_message")) call.argument<String>("crash_message") else null
        val detail = if (call.hasArgument("crash_detail")) call.argument<String>("crash_detail") else null
        // A report with no crash_detail, or an empty one, is dropped, yet onMethodCall still
        // answers success. crash_message and crash_data are optional.
        if (TextUtils.isEmpty(detail)) {
            return
        }
        CrashReport.postException(
            8,
            "Main Exception",
            crashMsg,
            detail,
            if (call.hasArgument("crash_data")) call.argument<Map<String, String>>("crash_data") else null)
    }

    private fun startLoginActivity() {
        startActivityForResult(Intent(this, LoginActivity::class.java), loginRequestCode)
    }

    private fun signOut() {
        // Clears the stored login and then notifies local receivers synchronously. Both happen
        // before the login screen opens.
        AppConfig.user = null
        AppConfig.token = ""
        AppConfig.drataviaId = ""
        val intent = Intent("com.dratavia.taotao.english.logout")
        for ((key, value) in arrayOf<Pair<String, String>>()) {
            intent.putExtra(key, value)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent)
        startActivityForResult(Intent(this, LoginActivity::class.java), loginRequestCode)
    }

    private fun openWebView(url: String?) {
        Logger.d("openMyWebView url = $url")
        // A missing url opens nothing, but the call is still answered with success.
        if (url == null) return
        openWeb(
                url = url,
                isFullScreen = false
        )
    }

    /**
     * 发送用户信息给Flutter
     */
    private fun sendUserInfo() {
        val result = HashMap<String, Any?>()
        val user = AppConfig.user
        // Missing user data falls back to empty text and age 0. A missing birth date becomes epoch
        // 0, formatted as yyyy-MM-dd in the device time zone.
        result["name"] = (user?.eng_name ?: "")
        // Any gender value other than "1", including a missing user, is reported as male. This
        // matches the "0"/"1" values that setUserInfo sends.
        result["isMale"] = user?.gender != "1"
        result["headUrl"] = (user?.photo ?: "")
        result["age"] = (user?.age ?: 0)
        result["birthday"] = (SimpleDateFormat("yyyy-MM-dd").format(Date(user?.birth ?: 0)))
        pendingResult.success(result)
    }

    private fun setUserInfo(arguments: Any) {
        if (arguments !is Map<*, *>) return
        val result = arguments as Map<String, Any?>
        // A missing or non-Boolean isMale counts as male, so it is sent as "0".
        val isMale = (result["isMale"] as? Boolean) ?: true
        // Missing keys become the text "null" through the string templates.
        val name = "${result["name"]}"
        val headUrl = "${result["headUrl"]}"
        val birth = "${result["birthday"]}"
        // Keeps the date part of an ISO timestamp, so "2015-06-01T00:00:00.000" gives
        // "2015-06-01"; a plain date is kept whole.
        val birthday = birth.substringBefore("T")
        val sex = if (isMale) "0" else "1"
        Logger.d("setUserInfo headUrl = $headUrl")
        // An empty or blank value, or an http address, is saved as given. Any other value is
        // treated as a local image and uploaded first.
        if (headUrl.isEmpty() || headUrl.isBlank() || headUrl.startsWith("http")) {
            updateUser(sex, headUrl, name, birthday)
        } else {
            uploadAvatarAndUpdateUser(sex, headUrl, name, birthday)
        }
    }

    private fun uploadAvatarAndUpdateUser(
        sex: String,
        headUrl: String,
        name: String,
        birthday: String
    ) {
        // toPhotoPath turns the value into a file path. The file is then sent as a JPEG multipart
        // part named file.
        val path = headUrl.toPhotoPath()
        val file = File(path)
        val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)
        val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
        val api = AppConfig.api
        // Starts as the local path. flatMap replaces it with the uploaded URL, which the success
        // branch stores on the cached user.
        var photoUrl = path
        val addUser = api.uploadImage(part).subscribeOn(Schedulers.io())
            .flatMap { upload ->
                // After the avatar is uploaded, save the profile with the returned image url
                Logger.d(AppConfig.gson.toJson(upload))
                photoUrl = upload.imageUrl
                api.addUser(sex, upload.imageUrl, name, birthday)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ item ->
                Logger.d(AppConfig.gson.toJson(item))
                val currentUser = AppConfig.user
                // Only code 200 updates the cached user. The birthday must parse as yyyy-MM-dd,
                // e.g. "2015-06-01", and the age comes from DateUtils.yearsSince on that date.
                if (item.code == 200) {
                    currentUser?.gender = sex
                    currentUser?.photo = photoUrl
                    currentUser?.eng_name = name
                    val date = SimpleDateFormat("yyyy-MM-dd").parse(birthday)
                    currentUser?.birth = date.time
                    currentUser?.age = DateUtils.yearsSince(date)
                    AppConfig.user = currentUser
                    pendingResult.success(null)
                } else {
                    showToast("修改失败")
                    // Any other code fails the Flutter call, using the server's msg as the error
                    // code.
                    pendingResult.error(item.msg, null, null)
                }
            }, { error ->
                Logger.d("修改失败 $error")
                showToast("修改失败")
                // An upload or network failure fails the Flutter call with the exception message.
                pendingResult.error(error.message, null, null)
            })
        addUser.addToDisposeBag(disposables)
    }

    private fun updateUser(sex: String, headUrl: String, name: String, birthday: String) {
        val api = AppConfig.api
        // Follows the same save-and-update flow as uploadAvatarAndUpdateUser. On success, headUrl
        // is stored on the cached user unchanged.
        val addUser = api.addUser(sex, headUrl, name, birthday)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ item ->
                Logger.d(AppConfig.gson.toJson(item))
                val currentUser = AppConfig.user
                if (item.code == 200) {
                    currentUser?.gender = sex
                    currentUser?.photo = headUrl
                    currentUser?.eng_name = name
                    val date = SimpleDateFormat("yyyy-MM-dd").parse(birthday)
                    currentUser?.birth = date.time
                    currentUser?.age = DateUtils.yearsSince(date)
                    AppConfig.user = currentUser
                    pendingResult.success(null)
                } else {
                    showToast("修改失败")
                    pendingResult.error(item.msg, null, null)
                }
            }, { error ->
                showToast("修改失败")
                pendingResult.error(error.message, null, null)
            })
        addUser.addToDisposeBag(disposables)
    }

    /**
     * 打开修改名字界面
     */
    private fun openNameActivity() {
        startActivityForResult(Intent(this, NameActivity::class.java).apply {
            // Tells the name screen whether the user is male, using the same rule as sendUserInfo:
            // any gender except "1".
            putExtra("isBoy", AppConfig.user?.gender != "1")
        }, nameRequestCode)
    }

    /**
     * 打开助教微信
     */
    private fun openTeacherWeChat(result: MethodChannel.Result) {
        // 2: WeChat not installed, 1: opened, 0: failed to open
        val api = AppConfig.wxApi
        // "Not installed" (2) is reported only when wxApi exists. With a null wxApi,
        // launchMiniProgram is tried directly. For example, WeChat installed but the launch
        // returns false gives 0.
        val status = if (api != null && !api.isWXAppInstalled) 2 else if (launchMiniProgram()) 1 else 0
        result.success(hashMapOf("status" to status))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Plugins are registered first. Each channel is then created on flutterView, and this
        // activity becomes the handler for all of them.
        GeneratedPluginRegistrant.registerWith(this)
        MethodChannel(flutterView, gotoNativePageChannelName).setMethodCallHandler(this)
        userChannel = MethodChannel(flutterView, userInfoChannelName)
        userChannel.setMethodCallHandler(this)
        MethodChannel(flutterView, networkParamChannelName).setMethodCallHandler(this)
        MethodChannel(flutterView, buglyChannelName).setMethodCallHandler(this)
        MethodChannel(flutterView, mtaChannelName).setMethodCallHandler(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled screen leaves pendingResult unanswered.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                loginRequestCode -> {
                    // A successful login answers whichever call is waiting, getUserInfo or
                    // signOut, with the fresh user info.
                    sendUserInfo()
                }
                nameRequestCode -> {
                    // Sends the name extra returned by the name screen, or null if that extra is
                    // absent.
                    pendingResult.success(data?.getStringExtra("name"))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops any running save, so its callbacks no longer answer pendingResult or
        // show toasts after the activity is gone.
        disposables.dispose()
        disposables.clear()
    }
}
