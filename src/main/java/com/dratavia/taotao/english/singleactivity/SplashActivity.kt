/*
 * Serves as the launch screen: it fills AppConfig.template from the cached copy, refreshes it from
 * the server and logs device details, then opens MainActivity after a delay of about two seconds.
 * bindData restores the cached template before the network call, so a template is present even
 * when the request fails. A successful template response can also carry instructions that make
 * packLogs zip recent log files and hand them to CosUploader. initViews schedules the move to
 * MainActivity and, when a token exists, starts token and session refresh calls. Every Rx
 * subscription is added to the inherited disposables.
 */
package com.dratavia.taotao.english.singleactivity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.MainActivity
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.TaoBaseActivity
import com.dratavia.taotao.english.bean.InstructionInfo
import com.dratavia.taotao.english.bean.InstructionInfoDetail
import com.dratavia.taotao.english.bean.LoginResult
import com.dratavia.taotao.english.bean.NetResult
import com.dratavia.taotao.english.bean.Template
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.logError
import com.dratavia.taotao.english.extensions.logInfo
import com.dratavia.taotao.english.extensions.printDebug
import com.dratavia.taotao.english.audio.XunSpeechManager
import com.dratavia.taotao.english.utils.CosUploader
import com.dratavia.taotao.english.utils.StorageUtils
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.utils.JsonWrapper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.MalformedURLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants

class SplashActivity : TaoBaseActivity<Action2>() {
    /**
     * The splash screen does not use a presenter, so this returns null.
     */
    override fun createPresenter(): Action2? {
        return null
    }

    override fun bindData() {
        //加载本地数据配置
        val cacheTemplateStr = PrefsHelper.getString("template")
        // Only a non-empty cached string is parsed. When nothing is cached, AppConfig.template
        // keeps whatever value it already had.
        if (cacheTemplateStr != null && cacheTemplateStr.isNotEmpty()) {
            AppConfig.template = AppConfig.gson.fromJson(cacheTemplateStr, Template::class.java)
        }
        //加载服务器数据配置
        val loadSettingFlow = AppConfig.api
                .getTemplate("2")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(Consumer<Template> { result ->
                    AppConfig.apply {
                        isDebug.printDebug(gson.toJson(result))
                        // Any code other than 200 leaves both the in-memory template and the
                        // cached copy unchanged.
                        if (result.code == 200) {
                            template = result
                            with(gson.toJson(result)) {
                                PrefsHelper.putString("template", this)//缓存数据
                            }
                            if (result.special_instructions.isNotEmpty()) {
                                // Each instruction is a JSON string parsed into InstructionInfo,
                                // and only type "uploadLog" is acted on. The try/catch keeps one
                                // failed upload from stopping the remaining instructions.
                                result.special_instructions.forEach {
                                    val info = gson.fromJson(it, InstructionInfo::class.java)
                                    if (info.type == "uploadLog") {
                                        try {
                                            packLogs(info.detail, info.id)
                                        } catch (e: Throwable) {
                                            e.printStackTrace()
                                            "上传日志发生错误：${e.message}".logError("LOGUPLOAD")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, ErrorPrinter)
        loadSettingFlow.addToDisposeBag(disposables)
        //记录设备参数
        val deviceParams = JsonWrapper()
                .put("MANUFACTURER",Build.MANUFACTURER)
                .put("BRAND",Build.BRAND)
                .put("MODEL",Build.MODEL)
                .put("DEVICE",Build.DEVICE)
                .put("RELEASE",Build.VERSION.RELEASE)
                .put("SDK_INT",Build.VERSION.SDK_INT)
                .put("APP_VERSION_NAME","1.1.0")
                .put("APP_VERSION_CODE",2)
                .put("APPLICATION_ID","com.dratavia.taotao.english")
                .put("APP_BUILD_TYPE","release")
                .put("APP_DEBUG",false)
                .put("Phone_density",resources.displayMetrics.density)
                .put("Phone_widthPixels",resources.displayMetrics.widthPixels)
                .put("Phone_heightPixels",resources.displayMetrics.heightPixels)
        // The version and build fields are fixed literals and are not read from the build. Only
        // the display metrics and Build values change per device.
        deviceParams.toJsonString().logInfo("PHONE_INFO")

        //检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //没有权限时跳过
        } else {
            // The external root directory is created only when storage permission is held, or when
            // the API level is below M, where no runtime check applies.
            val dir = StorageUtils.externalRootPath
            if (dir != null) StorageUtils.ensureDirExists(dir)
        }

    }

    /**
     * The body is empty, so Back is ignored until the splash navigates on its own.
     */
    override fun onBackPressed() {
    }

    override fun onResume() {
        super.onResume()
        // Every resume posts a new task; the first run creates the shared XunSpeechManager.
        Handler().postDelayed(StartupDelayTask, 1000)
    }

    /**
     * A single shared object is posted each time. Accessing XunSpeechManager.instance is enough to
     * create the manager about one second after resume.
     */
    private object StartupDelayTask : Runnable {
        override fun run() {
            XunSpeechManager.instance
        }
    }

    override fun initViews() {
        val uri = intent.data
        val data = uri?.getQueryParameter("data")
        // A deep link such as "?data=abc" stores "abc". This happens before the brought-to-front
        // check, so even a splash that finishes at once still records the message.
        if (data != null) {
            AppConfig.splashLinkMessage = data
        }
        // When the task is only being brought back to the front, the splash closes without
        // scheduling MainActivity again.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish()
            return
        }
        AppConfig.appName = getString(R.string.app_name)
        //输出屏幕参数
        Logger.d(AppConfig.gson.toJson(resources.displayMetrics))

        // UserInfoLogger runs on IO and its single Unit is delayed 2 seconds before MainActivity
        // opens on the main thread. RxJava does not delay errors here, so a failure opens
        // MainActivity right away.
        val openMainFlow = Observable.fromCallable(UserInfoLogger)
                .subscribeOn(Schedulers.io())
                .delay(2L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Unit> {
                    openMainActivity()
                }, Consumer<Throwable> {
                    it.printStackTrace()
                    openMainActivity()
                })
        openMainFlow.addToDisposeBag(disposables)
        // A session refresh needs both drataviaId and token.
        if (AppConfig.drataviaId.isNotEmpty() && AppConfig.token.isNotEmpty()) {
            //单个会话最长7天，过期重新登录
            if (System.currentTimeMillis() - PrefsHelper.getLong("keeplive") > 7 * 24 * 60 * 60 * 1000L) {
                AppConfig.api.keepAlive()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(KeepAliveSuccess, KeepAliveError)
                        .addToDisposeBag(this.disposables)
            }
        }
        // This token check runs independently of the keepalive call above, so both requests can be
        // in flight at once.
        if (!AppConfig.token.isNullOrEmpty()) {
            AppConfig.api.checkTokenLive()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(TokenCheckHandler, TokenCheckError)
                    .addToDisposeBag(this.disposables)
        }
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back in MainActivity does not
        // return here.
        finish()
    }

    private object UserInfoLogger : Callable<Unit> {
        override fun call() {
            // With no user this logs "null " followed by the token, because the null from
            // ?.toString() is concatenated as text.
            Logger.i(AppConfig.user?.toString() + " " + AppConfig.token)
        }
    }

    private object TokenCheckError : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            // Errors are dropped, leaving AppConfig.isLoggedIn as it was.
            ignoreError(error)
        }

        private fun ignoreError(error: Throwable) {
        }
    }

    private object TokenCheckHandler : Consumer<NetResult<Any>> {
        override fun accept(result: NetResult<Any>) {
            handleNetResult(result)
        }

        private fun handleNetResult(result: NetResult<Any>) {
            // Only code 499 marks the app as logged out. Every other code leaves the flag
            // untouched.
            if (result.code == 499) {
                AppConfig.isLoggedIn = false
            }
        }
    }

    private object KeepAliveSuccess : Consumer<LoginResult> {
        override fun accept(result: LoginResult?) {
            Logger.i("续命成功")
            // The stamp is refreshed whatever the result holds, which restarts the seven-day
            // window checked in initViews.
            PrefsHelper.putLong("keeplive", System.currentTimeMillis())
        }
    }

    private object KeepAliveError : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            // The stamp is not updated on failure, so the next launch tries again.
            ignoreError(error)
        }

        private fun ignoreError(error: Throwable) {

        }
    }

    @Throws(MalformedURLException::class, ParseException::class, net.lingala.zip4j.exception.ZipException::class)
    private fun packLogs(detail: InstructionInfoDetail, id: Long) {
        val df = SimpleDateFormat("yyyyMMdd")
        // A startDay that does not match yyyyMMdd throws ParseException, which the try/catch in
        // bindData reports.
        val date = df.parse(detail.startDay)
        val c = Calendar.getInstance()
        c.time = date
        // The calendar steps back one day because the loop adds a day before each lookup. With
        // days = 3, it checks startDay and the two following days.
        c.add(Calendar.DAY_OF_MONTH, -1)
        val logPath = "/xlog/"
        val logSrcs = ArrayList<File>()
        for (day in 0 until detail.days) {
            c.add(Calendar.DAY_OF_MONTH, 1)
            val dayStr = df.format(c.time)
            val srcFile = File(filesDir, logPath + "TaoTao_" + dayStr + ".xlog")
            // Days with no log file are skipped. When days is 0, or no files exist, nothing is
            // zipped and "error" is printed.
            if (srcFile.exists()) {
                logSrcs.add(srcFile)
                println(srcFile.absolutePath)
            } else {
                println(srcFile.absolutePath)
            }
        }
        if (logSrcs.isNotEmpty()) {
            // The zip is written under filesDir only when at least one log file exists. It is then
            // handed to CosUploader with the instruction id.
            val target = File(filesDir, "xlog/" + detail.logName)
            // The archive is written as filesDir/xlog/<logName>, the same folder the source logs
            // are read from.
            val zip4j = net.lingala.zip4j.core.ZipFile(target)//对写入路径的配置
            // File names inside the archive are encoded as GBK.
            zip4j.setFileNameCharset("GBK")
            val parameters = ZipParameters()//对压缩参数进行配置
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE)//设置压缩模式
            // 设置压缩级别
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL)
            // 添加多个文件到压缩文件
            zip4j.addFiles(logSrcs, parameters)
            println("success")
            CosUploader.uploadLogFile(this, target, id)
        } else {
            println("error")
        }
    }

    private object ErrorPrinter : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            // A failed template request only prints the stack trace, so the template restored from
            // the cache stays in use.
            printError(e)
        }

        fun printError(e: Throwable) {
            e.printStackTrace()
        }
    }
}
