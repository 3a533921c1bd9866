/*
 * Top-level Kotlin extension helpers shared across the app's screens: view visibility, layout
 * lookup by class name, dialogs, API result handling, web page launching, Rx subscription and
 * countdowns, local broadcasts, and small formatting and logging utilities. Most helpers work
 * alone, but handleApiError, showLoadingDialog and subscribeWithErrorHandling are meant to be
 * combined around network calls. A code-499 result clears the login state in AppConfig that
 * isLoggedIn reads. The web launchers build the same set of X5WebActivity extras, so a key added
 * to one should be mirrored in the other.
 */
package com.dratavia.taotao.english.extensions

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.blankj.utilcode.util.EncryptUtils
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.BaseSuperDialog
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.web.X5WebActivity
import com.tencent.android.tpush.XGPushManager
import com.tencent.mars.xlog.Log

import retrofit2.HttpException

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * 隐藏View
 */
fun View.hide() {
    // Writes only on a real change, so repeated calls don't reassign the same visibility.
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

/**
 * 显示 View
 */
fun View.show() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

/**
 * 设置View显示或隐藏，返回传入的值
 */
fun View.isVisible(visible: Boolean): Boolean {
    // Returns the argument unchanged so callers can use it inline, for example `if
    // (view.isVisible(hasData))`; false maps to GONE, never INVISIBLE.
    if (visible && visibility != View.VISIBLE) {
        show()
    } else if (!visible && visibility != View.GONE) {
        hide()
    }
    return visible
}

/**
 * 设置View隐藏但是占用空间
 */

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

/**
 * View是否隐藏
 */
fun View.isGone():Boolean {
    return visibility == View.GONE
}

/**
 * 把Disposable添加到CompositeDisposable管理
 */
fun Disposable.addToDisposeBag(bag: CompositeDisposable) {
    // Once added, disposing or clearing the bag also cancels this subscription.
    bag.add(this)
}


/**
 * 获取Fragment 对应布局ID
 */
fun Fragment.getFragmentLayoutId(): Int {
    // Returns 0 when the fragment has no context, as before attach or after detach, which matches
    // what getIdentifier returns for a missing layout.
    return this.context?.getPageLayoutId(this.javaClass.simpleName) ?: 0
}

/**
 * 返回页面名称默认为当期调用类。内部调用Activity对应类时，可以不传参数。
 * 或者在Fragment中就需要调用这个函数才能获取改Fragment对应布局ID
 */
fun Context.getPageLayoutId(pageName: String = this.javaClass.simpleName): Int {
    // Any name not ending in "Fragment" is treated as an Activity; a name that contains neither
    // word makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
    val middle = if (pageName.endsWith("Fragment")) "Fragment" else "Activity"
    var name = pageName.substring(0, pageName.indexOf(middle))
    //转换成LayoutName
    val layoutName = StringBuffer().apply {
        this.append(middle.toLowerCase())
        // Each uppercase letter becomes an underscore plus its lowercase form, so
        // "UserInfoFragment" gives "fragment_user_info" and "MainActivity" gives "activity_main".
        for (ac in name) {
            if (ac in 'A'..'Z') {
                this.append("_${ac.toLowerCase()}")
            } else {
                this.append(ac)
            }
        }
    }.toString()
    // Looks the name up in this app's layout resources at runtime and returns 0 when no such
    // layout exists.
    return this.resources.getIdentifier(layoutName, "layout", this.packageName)
}


fun Context.showAlertDialog(msg: String, 
                            title: String?, 
                            listener: DialogInterface.OnClickListener?
): AlertDialog {
    val builder = AlertDialog.Builder(this)
    // A null or empty title leaves the dialog without a title bar text.
    if (title != "" && !title.isNullOrEmpty()){
        builder.setTitle(title)
    }
    builder.setMessage(msg)
    // Not cancelable, so the single button, placed in the negative slot, is the only way to close
    // it.
    builder.setCancelable(false)
    builder.setNegativeButton("确定",listener)
    return builder.create().apply {
        show()
        // For BaseActivity hosts the dialog window copies the activity window's systemUiVisibility
        // flags; this must run after show(), once the dialog's decor view exists.
        if (this@showAlertDialog is BaseActivity<*>) {
            this.window?.decorView?.systemUiVisibility = this@showAlertDialog.window.attributes.systemUiVisibility
        }
    }
    

}

fun FragmentActivity.showLoadingDialog(
    msg: String = "加载中...",
    observable: Observable<*>? = null,
    onError: ((Any?, Throwable?) -> Unit)? = null,
    cancelable: Boolean = false,
    onDismiss: (() -> Unit)? = null
): BaseSuperDialog.SuperDialogBuilder? {
    // The fragment tag is the loading layout's resource id as text; when a fragment with that tag
    // is already present, nothing is built and null is returned.
    if (supportFragmentManager.findFragmentByTag("${R.layout.dialog_loading_common}") == null) {
        // The init callback uses view!!, so the message is set only after the dialog fragment's
        // view exists; onError and cancelable are passed straight through to the builder.
        return BaseSuperDialog.SuperDialogBuilder(this@showLoadingDialog)
            .setThemeRes(R.layout.dialog_loading_common)
            .setInitView { dialogFragment, _ ->
                dialogFragment.view!!.findViewById<TextView>(R.id.loading_message).text = msg
            }
            .setSourceAndErrorListener(observable, onError)
            .setDismissListener { onDismiss?.invoke() }
            .setCancelable(cancelable)
            .show()
    }
    return null
}

fun String.md5Hex(): String {
    // Lowercases the hex digest, so the same input always yields the same lowercase 32-character
    // string.
    return EncryptUtils.encryptMD5ToString(this).toLowerCase()
}

fun FragmentActivity.isLoggedIn(): Boolean {
    // Logged in means only that the stored token is non-empty; the token is not checked in any
    // other way.
    return AppConfig.token.isNotEmpty()
}

/**
 * 统一处理API错误响应
 * 
 * @param code 响应码
 * @param msg 成功消息
 * @param errMsg 错误消息
 * @param onSuccess 成功时回调
 * @param onFailure 其他错误时回调
 * @param onConfirm 登录失效弹窗 cancel 回调
 * @return Boolean 是否处理了错误
 */
fun FragmentActivity.handleApiError(
    code: Int,
    msg: String?,
    errMsg: String?,
    onSuccess: (() -> Unit)? = null,
    onFailure: ((code: Int) -> Unit)? = null,
    onError: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null
): Boolean {
    // Only 200 returns true; every other code returns false, including 499 after its dialog is
    // shown.
    when (code) {
        200 -> {
            if (!msg.isNullOrEmpty()) {
                showToast(msg)
            }
            onSuccess?.invoke()
            return true
        }
        
        450 -> {
            showToast("网络开小差啦~请稍后再试。")
            return false
        }
        
        499 -> {
            // The first 499 clears the token below, so later 499 responses that arrive before
            // login return here without showing a second dialog.
            if (AppConfig.token.isEmpty()) {
                return false
            }
            
            // Must run before phoneNum is cleared, because it unregisters the push account under
            // that number.
            XGPushManager.delAccount(this.application, AppConfig.phoneNum)
            AppConfig.token = ""
            AppConfig.phoneNum = ""
            AppConfig.user = null
            PrefsHelper.putString("homeText", this.resources.getString(R.string.login))
            
            val message = this.getString(R.string.needtologin_message)
            this.showNormalDialog(
                msg = message,
                confirmTitle = "确定",
                title = "请重新登录",
                cancelText = "取消",
                onCancel = {
                    // cancel 回调
                    onConfirm?.invoke()
                },
                onConfirm = {
                    // confirm 回调
                    this@handleApiError.startActivity(Intent(this@handleApiError, LoginActivity::class.java))

                    LocalBroadcastManager.getInstance(this@handleApiError)
                        .sendBroadcastSync(Intent(AppConfig.actionActivityClose))
                }
            )
            return false
        }
        
        else -> {
            // Any code not handled above shows errMsg when present and passes the code to
            // onFailure.
            if (!errMsg.isNullOrEmpty()) {
                showToast(errMsg)
            }
            onFailure?.invoke(code)
            return false
        }
    }
}

/**
 * 为Fragment提供的扩展函数，调用Activity的handleApiError
 */
fun Fragment.handleFragmentApiError(
    code: Int,
    msg: String?,
    errMsg: String?,
    onSuccess: (() -> Unit)? = null,
    onFailure: ((code: Int) -> Unit)? = null,
    onConfirm: (() -> Unit)? = null
): Boolean {
    // When the fragment is detached, the activity is null and the result is true, so callers treat
    // the response as handled; onError is not passed on.
    return this.activity?.handleApiError(code, msg, errMsg, onSuccess, onFailure, onConfirm = onConfirm) ?: true
}

fun Context.openWeb(
    url: String,
    cid: String = "0_0_0",
    isNoStatus: Boolean = true,
    isBlackStatus: Boolean = false,
    keepScreenOn: Boolean = false,
    canBack: Boolean = true,
    isHomeWork: Boolean = false,
    isFullScreen: Boolean = true,
    isPortrait: Boolean = !AppConfig.isPad
) {
    // All settings travel as Intent extras keyed by their parameter names, so X5WebActivity must
    // read the same string keys.
    val intent = Intent(this, X5WebActivity::class.java)
    intent.putExtra("isFullScreen", isFullScreen)
    intent.putExtra("url", url)
    intent.putExtra("cid", cid)
    intent.putExtra("isNoStatus", isNoStatus)
    intent.putExtra("isBlackStatus", isBlackStatus)
    intent.putExtra("keepScreenOn", keepScreenOn)
    intent.putExtra("canBack", canBack)
    intent.putExtra("isHomeWork", isHomeWork)
    // isPortrait defaults to the opposite of AppConfig.isPad(), which is read again on
    // every call.
    intent.putExtra("isPortrait", isPortrait)
    startActivity(intent)
}

fun FragmentActivity.openWebForResult(
    url: String,
    cid: String = "0_0_0",
    isNoStatus: Boolean = true,
    isBlackStatus: Boolean = false,
    keepScreenOn: Boolean = false,
    canBack: Boolean = true,
    isHomeWork: Boolean = false,
    isFullScreen: Boolean = true,
    isPortrait: Boolean = !AppConfig.isPad,
    checkPermission: Boolean = true,
    requestCode: Int = 0,
    
) {
    // Same extras as openWeb plus checkPermission; the result comes back to this activity's
    // onActivityResult under requestCode, which defaults to 0.
    val intent = Intent(this, X5WebActivity::class.java)
    intent.putExtra("isFullScreen", isFullScreen)
    intent.putExtra("url", url)
    intent.putExtra("cid", cid)
    intent.putExtra("isNoStatus", isNoStatus)
    intent.putExtra("isBlackStatus", isBlackStatus)
    intent.putExtra("keepScreenOn", keepScreenOn)
    intent.putExtra("canBack", canBack)
    intent.putExtra("isHomeWork", isHomeWork)
    intent.putExtra("isPortrait", isPortrait)
    intent.putExtra("checkPermission", checkPermission)
    startActivityForResult(intent,requestCode)
}

/**
 * 订阅网络请求并自动处理通用错误
 *
 * @param context 用于显示错误提示的 Context
 * @param disposeBag 管理订阅的 CompositeDisposable
 * @param onNext 成功回调
 * @param onError 错误回调
 */
fun <T> Observable<T>.subscribeWithErrorHandling(
    context: Context?,
    disposeBag: CompositeDisposable,
    onNext: ((T) -> Unit)?,
    onError: (() -> Unit)? = null
) {
    // No schedulers are applied here, so callers choose the threads before calling; the returned
    // Disposable goes into disposeBag.
    this.subscribe({
        // Each emitted item is serialized with Gson just to log it.
        Logger.d(AppConfig.gson.toJson(it))
        onNext?.invoke(it)
    }, {
        // The caller's onError runs before the toast; with a null context the error is only
        // printed.
        onError?.invoke()
        it.printStackTrace()
        // Checks go from the most specific network failures to the generic message; an error that
        // matches no case and has no message shows no toast.
        if (it is ConnectException || it is UnknownHostException) {
            context?.showToast("网络连接失败，请稍后重试")
        } else if (it is SocketTimeoutException) {
            context?.showToast("请求超时")
        } else if (it is HttpException) {
            context?.showToast("请求失败(${it.code()})")
        } else if (it.message != null) {
            context?.showToast(it.message!!)
        }
    }, {
    }).addToDisposeBag(disposeBag)
}


/**
 * 将当前对象转换为JSONObject
 * @return 转换后的JSONObject对象
 */
fun Any.toJsonObject(): JSONObject {
    // 使用Gson将对象转换为JSON字符串，然后创建JSONObject
    return JSONObject(AppConfig.gson.toJson(this))
}


/**
 * 在WebView中执行JavaScript代码的扩展函数
 * @param js 要执行的JavaScript代码
 * @param callback 执行结果的回调函数
 */
fun WebView?.evaluateJs(js: String, callback: ((String?) -> Unit)? = null) {
    try {
        // evaluateJavascript needs API 19; below that the script runs through a javascript: URL
        // and the callback is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A null WebView makes the call a no-op, and any exception thrown here is printed
            // rather than passed up.
            this?.evaluateJavascript(js, callback)
        } else {
            this?.loadUrl("javascript:" + js)
        }
    } catch(t:Throwable) {
        t.printStackTrace()
    }

}


/**
 * The tag sits on the TextView, so its parent, the RelativeLayout wrapper that showVoiceTip adds,
 * is what gets removed from the root.
 */
fun FragmentActivity.removeVoiceTip() {
    (this.window.decorView.rootView as ViewGroup).findViewWithTag<View>("tip")?.let {
        (this.window.decorView.rootView as ViewGroup).removeView(it.parent as View)
    }
}

fun FragmentActivity.showVoiceTip() {
    val rootView = (this.window.decorView.rootView as ViewGroup)

    // The tag check keeps at most one tip on screen; a call made while a tip is showing does
    // nothing.
    if (rootView.findViewWithTag<View>("tip") == null) {
        val layout = RelativeLayout(this)
        val textView = TextView(this).apply {
            text = "没有听到您的声音，请大点声，或检查麦克风设置。"
            // Sizes are in dp converted with density: at density 2.0, 5 dp is 10 px, so padding is
            // 20 px left and right and 10 px top and bottom.
            compoundDrawablePadding = (this@showVoiceTip.density * 5).toInt()
            background = this@showVoiceTip.resources.getDrawable(R.drawable.voice_tip_bac)
            tag = "tip"
            this@showVoiceTip.resources.getDrawable(R.drawable.voice_tip_left).let {
                it.setBounds(0, 0, it.minimumWidth, it.minimumHeight)
                setCompoundDrawables(it, null, null, null)
            }
            setTextColor(Color.WHITE)
            val padding = (this@showVoiceTip.density * 5).toInt()
            setPadding(padding * 2, padding, padding * 2, padding)
        }
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout.addView(textView)
        (textView.layoutParams as RelativeLayout.LayoutParams).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            this.setMargins(0, (40 * this@showVoiceTip.density).toInt(), 0, 0)
        }.let {
            textView.layoutParams = it
        }
        rootView.addView(layout)
        layout.startAnimation(
            AlphaAnimation(0f, 1f)
                .apply {
                    duration = 500
                }
        )
        // Fades in over 500 ms, stays for 3000 ms after being added, then fades out over 500 ms
        // and is removed when the fade-out ends.
        layout.postDelayed({
            layout.startAnimation(
                AlphaAnimation(1f, 0f)
                    .apply {
                        duration = 500
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {}

                            override fun onAnimationEnd(animation: Animation?) {
                                // If removeVoiceTip already took the layout out, this remove has
                                // nothing to do.
                                rootView.removeView(layout)
                            }

                            override fun onAnimationRepeat(animation: Animation?) {
                            }
                        })
                    }
            )
        }, 3000)
    }

}


/**
 * 扩展函数：获取设备的像素密度
 */
val Context.density: Float
    get() = this.resources.displayMetrics.density

/**
 * 扩展函数：将时间戳转换为指定格式的日期字符串
 */
fun Long.formattedDate(format: String = "yyyyMMddHHmmss"): String =
    SimpleDateFormat(format).format(Date(this))

/**
 * 扩展函数：为动画设置结束事件监听器
 *
 * @param onAnimationEnd 动画结束后执行的函数
 */
fun Animation.setAnimationEndAction(onAnimationEnd: (() -> Unit)?) {
    // Passing null leaves any existing listener in place; a non-null action replaces any listener
    // already set on the animation.
    if (onAnimationEnd != null) {
        this.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                onAnimationEnd.invoke()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }
}

/**
 * 扩展函数：将 Bitmap 转换为缩略图
 */
fun Bitmap.toThumbnail(): Bitmap {
    // Both axes are scaled separately to exactly 120 x 120, so the aspect ratio is not kept: a 480
    // x 240 bitmap scales by 0.25 and 0.5.
    val NEW_WIDTH = 120
    val NEW_HEIGHT = 120
    val scaleWidth = NEW_WIDTH.toFloat() / width
    val scaleHeight = NEW_HEIGHT.toFloat() / height
    val matrix = Matrix().apply {
        postScale(scaleWidth, scaleHeight)
    }
    // Passing true enables bilinear filtering for a smoother downscale.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

fun Boolean.printDebug(msg: Any) {
    // Prints to standard output only when the receiver is true, as in
    // `BuildConfig.DEBUG.printDebug(x)`.
    if (this) {
        println(msg)
    }
}

fun Throwable.getRequestErrorMessage(): String {
    // Only a timeout gets its own text; every other throwable maps to the generic failure message.
    return if (this is SocketTimeoutException) {
        "请求超时，请重试"
    } else {
        "请求失败，请重试"
    }
}

/**
 * 发送本地广播的扩展函数
 *
 * @param actionName 广播的action
 * @param args 广播携带的参数
 */
fun Context.sendLocalBroadcast(actionName: String, vararg args: Pair<String, Any?>) {
    // 创建Intent对象
    val intent = Intent(actionName)

    // 将参数添加到Intent中
    for (param in args) {
        val name = param.first
        val value = param.second

        // Branch order decides the overload: Bundle is checked before Parcelable, and an object
        // that is both Serializable and Parcelable is stored as Serializable.
        when (value) {
            null -> // 添加空值
                intent.putExtra(name, null as Serializable?)
            is Int -> // 添加整数值
                intent.putExtra(name, value)
            is Long -> // 添加长整型值
                intent.putExtra(name, value)
            is CharSequence -> // 添加字符序列值
                intent.putExtra(name, value)
            is String -> // 添加字符串值
                intent.putExtra(name, value)
            is Float -> // 添加浮点数值
                intent.putExtra(name, value)
            is Double -> // 添加双精度浮点数值
                intent.putExtra(name, value)
            is Char -> // 添加字符值
                intent.putExtra(name, value)
            is Short -> // 添加短整型值
                intent.putExtra(name, value)
            is Boolean -> // 添加布尔值
                intent.putExtra(name, value)
            is Serializable -> // 添加可序列化对象值
                intent.putExtra(name, value)
            is Bundle -> // 添加Bundle对象值
                intent.putExtra(name, value)
            is Parcelable -> // 添加可打包对象值
                intent.putExtra(name, value)
            is Array<*> -> {
                // Object arrays are accepted only for CharSequence, String or Parcelable elements,
                // and all of them are stored as Serializable arrays; any other element type
                // throws.
                val componentType = value.javaClass.componentType
                when {
                    CharSequence::class.java.isAssignableFrom(componentType) ->
                        intent.putExtra(name, value as Serializable)
                    String::class.java.isAssignableFrom(componentType) ->
                        intent.putExtra(name, value as Serializable)
                    Parcelable::class.java.isAssignableFrom(componentType) ->
                        intent.putExtra(name, value as Serializable)
                    else -> throw Exception("Intent extra $name has wrong type ${value.javaClass.name}")
                }
            }
            is IntArray -> // 添加整型数组值
                intent.putExtra(name, value)
            is LongArray -> // 添加长整型数组值
                intent.putExtra(name, value)
            is FloatArray -> // 添加浮点数数组值
                intent.putExtra(name, value)
            is DoubleArray -> // 添加双精度浮点数数组值
                intent.putExtra(name, value)
            is CharArray -> // 添加字符数组值
                intent.putExtra(name, value)
            is ShortArray -> // 添加短整型数组值
                intent.putExtra(name, value)
            is BooleanArray -> // 添加布尔数组值
                intent.putExtra(name, value)
            else -> throw Exception("Intent extra $name has wrong type ${value.javaClass.name}")
        }
    }

    // 获取LocalBroadcastManager实例，并发送广播
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
}

// 将毫秒转换为天
val Long.toDays: Int
    get() = (this / (1000 * 60 * 60 * 24)).toInt()

// 将毫秒转换为小时
val Long.hoursPart: Int
    get() = ((this % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)).toInt()

// 将毫秒转换为分钟
val Long.minutesPart: Int
    get() = ((this % (1000 * 60 * 60)) / (1000 * 60)).toInt()

// 将毫秒转换为秒
val Long.secondsPart: Int
    get() = ((this % (1000 * 60)) / 1000).toInt()

/**
 * 开始倒计时
 *
 * @param millisInFuture 倒计时总时长，单位毫秒
 * @param onTick 每次计时后的回调函数
 * @param onFinish 倒计时结束后的回调函数
 * @return 返回 Disposable，可用于取消倒计时
 */
fun startCountdown(
    millisInFuture: Long,
    onTick: ((Long) -> Unit)?,
    onFinish: (() -> Unit)?
): Disposable {
    // The counter starts at 0 right away and rises once a second, so onTick gets the elapsed whole
    // seconds rather than the time remaining.
    return Observable.interval(0, 1, TimeUnit.SECONDS)
        .take(millisInFuture, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext { counter ->
            onTick?.invoke(counter)
        }
        .doOnComplete {
            // Runs on the main thread once the millisInFuture window ends; disposing the result
            // first stops the ticks and skips onFinish.
            onFinish?.invoke()
        }
        .subscribe()
}


/**
 * 输出信息日志
 *
 * @param tag 日志的标签
 */
fun String.logInfo(tag: String) {
    // Logs through the Mars xlog Log class, not android.util.Log.
    Log.i(tag, this)
}

/**
 * 输出错误日志
 *
 * @param tag 日志的标签
 */
fun String.logError(tag: String) {
    Log.e(tag, this)
}

/**
 * 提取第一个斜杠前的字符串
 *
 * @return 第一个斜杠前的字符串
 */
fun String.substringBeforeSlash(): String {
    // Returns the whole string when it has no slash: "a/b/c" gives "a", and "abc" gives "abc".
    return this.substringBefore("/")
}
