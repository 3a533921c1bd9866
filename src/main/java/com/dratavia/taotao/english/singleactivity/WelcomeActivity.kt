package com.dratavia.taotao.english.singleactivity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.MainActivity
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.audio.XunSpeechManager
import com.dratavia.taotao.english.bean.InstructionInfo
import com.dratavia.taotao.english.bean.InstructionInfoDetail
import com.dratavia.taotao.english.bean.LoginResult
import com.dratavia.taotao.english.bean.NetResult
import com.dratavia.taotao.english.bean.Template
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.logError
import com.dratavia.taotao.english.extensions.logInfo
import com.dratavia.taotao.english.extensions.printDebug
import com.dratavia.taotao.english.utils.CosUploader
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.utils.StorageUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants
import java.io.File
import java.net.MalformedURLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Splash screen: applies the cached template, refreshes it, checks login state, then opens
 * MainActivity after two seconds.
 */
class WelcomeActivity : BaseActivity<Action2>() {

    override fun loadData() {
        // The cached template is applied first, so AppConfig.template is set before the network
        // reply, or even if that reply fails.
        val templateJsonStr = PrefsHelper.getString("template")
        if (!templateJsonStr.isNullOrEmpty()) {
            AppConfig.template = AppConfig.gson.fromJson(templateJsonStr, Template::class.java)
        }
        val templateDisposable = AppConfig.api.getTemplate("1")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ t: Template ->
                    t.run {
                        AppConfig.isDebug.printDebug(AppConfig.gson.toJson(this))
                        // Only a 200 reply replaces and re-caches the template; any other code
                        // keeps the cached one.
                        if (code == 200) {
                            AppConfig.template = this
                            //缓存主页信息
                            PrefsHelper.putString("template", AppConfig.gson.toJson(this))
                            if (special_instructions.isNotEmpty()) {
                                // Each instruction is parsed on its own; only "uploadLog" is acted
                                // on and other types are ignored.
                                special_instructions.forEach { instruction ->
                                    val instructionObj = AppConfig.gson.fromJson(instruction, InstructionInfo::class.java)
                                    when (instructionObj.type) {
                                        "uploadLog" -> {
                                            // Caught per instruction so one failed upload does not
                                            // stop the remaining instructions.
                                            try {
                                                zipLogs(instructionObj.detail, instructionObj.id)
                                            } catch (e: Throwable) {
                                                e.printStackTrace()
                                                "上传日志发生错误：${e.message}".logError("LOGUPLOAD")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, { t: Throwable ->
                    t.printStackTrace()
                })
        templateDisposable.addToDisposeBag(disposables)

        val phoneJson = JsonWrapper()
                .put("MANUFACTURER", android.os.Build.MANUFACTURER)
                .put("BRAND", android.os.Build.BRAND)
                .put("MODEL", android.os.Build.MODEL)
                .put("DEVICE", android.os.Build.DEVICE)
                .put("RELEASE", android.os.Build.VERSION.RELEASE)
                .put("SDK_INT", android.os.Build.VERSION.SDK_INT)
                .put("APP_VERSION_NAME", "1.0.0")
                .put("APP_VERSION_CODE", 1)
                .put("APPLICATION_ID", "com.dratavia.taotao.english")
                .put("APP_BUILD_TYPE", "release")
                .put("APP_DEBUG", false)
                .put("Phone_density", resources.displayMetrics.density)
                .put("Phone_widthPixels", resources.displayMetrics.widthPixels)
                .put("Phone_heightPixels", resources.displayMetrics.heightPixels)

        phoneJson.toJsonString().logInfo("PHONE_INFO")

        // Without storage permission the base directory is left alone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        } else {
            // With permission granted, or below API 23, the base directory is deleted recursively
            // on every launch.
            StorageUtils.externalRootPath.run { StorageUtils.deleteRecursively(this) }
        }
    }

    override fun initView() {
        val uri = intent.data
        // The "data" parameter is stored before the brought-to-front check, so it takes effect
        // even when this screen finishes at once.
        if (uri != null) {
            val queryParameter = uri.getQueryParameter("data")
            if (queryParameter != null) {
                AppConfig.welcomeLinkMessage = queryParameter
            }
        }
        // When an existing task is only brought forward, the splash closes instead of starting
        // MainActivity again.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        AppConfig.appName = getString(R.string.app_name)
        val deviceJson = AppConfig.gson.toJson(this@WelcomeActivity.resources.displayMetrics)
        Logger.d(deviceJson)
        // The error path also calls openMainActivity, so a logging failure never blocks navigation.
        val disposable = Observable.fromCallable(WelcomeActivityUserLogger)
                .subscribeOn(Schedulers.io())
                .delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ openMainActivity() }, { it.printStackTrace(); openMainActivity() })
        disposable.addToDisposeBag(disposables)

        // 七天续命
        if (AppConfig.drataviaId.isNotEmpty() && AppConfig.token.isNotEmpty() && System.currentTimeMillis() - PrefsHelper.getLong("keeplive") > 1000 * 60 * 60 * 24 * 7) {
            // The timestamp is written only on success, so a failed call is retried on the next
            // launch.
            AppConfig.api.keepAlive()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(KeepAliveSuccessHandler, KeepAliveErrorHandler)
                    .addToDisposeBag(disposables)
        }
        if (!AppConfig.token.isNullOrEmpty()) {
            val disposable = AppConfig.api.checkTokenLive()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(TokenCheckHandler, TokenCheckErrorHandler)
            disposable.addToDisposeBag(disposables)
        }
    }

    private object WelcomeActivityUserLogger : Callable<Unit> {
        override fun call() {
            val userJsonStr = AppConfig.user.toString() + " " + AppConfig.isLoggedIn
            Logger.i(userJsonStr)
        }
    }

    private object KeepAliveSuccessHandler : Consumer<LoginResult> {
        override fun accept(t: LoginResult) {
            Logger.i("续命成功")
            PrefsHelper.putLong("keeplive", System.currentTimeMillis())
        }
    }

    private object KeepAliveErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
        }
    }

    private object TokenCheckHandler : Consumer<NetResult<Any>> {
        override fun accept(result: NetResult<Any>) {
            // A 499 reply clears AppConfig.isLoggedIn; any other code, or an error, leaves it
            // unchanged.
            if (result.code == 499) {
                AppConfig.isLoggedIn = false
            }
        }
    }

    private object TokenCheckErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {

        }
    }

    private object SplashDelayRunnable : Runnable {
        override fun run() {
            XunSpeechManager.instance
        }
    }

    private fun openMainActivity() {
        startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
        finish()
    }

    /**
     * Back is swallowed so the splash cannot be left before navigation.
     */
    override fun onBackPressed() {

    }

    override fun onResume() {
        super.onResume()
        // Posted on every resume; the first run creates the shared XunSpeechManager.
        Handler().postDelayed(SplashDelayRunnable, 1000)
    }

    /**
     * Parse and zip exceptions propagate to the per-instruction catch in loadData.
     */
    @Throws(MalformedURLException::class, ParseException::class, net.lingala.zip4j.exception.ZipException::class)
    private fun zipLogs(referenceDetail: InstructionInfoDetail, referenceId: Long) {
        val dateFormat = SimpleDateFormat("yyyyMMdd")
        val startDate = dateFormat.parse(referenceDetail.startDay)
        val calendar = Calendar.getInstance()
        calendar.time = startDate
        // Step back one day because the loop adds a day before each use; with days = 3 the files
        // for startDay and the next two days are checked.
        calendar.add(Calendar.DATE, -1)
        val logFiles = ArrayList<File>()
        // Missing day files are skipped; days of zero or less finds nothing and ends in the
        // "error" branch.
        for (i in 0 until referenceDetail.days) {
            calendar.add(Calendar.DATE, 1)
            val newDate = calendar.time
            val dateString = dateFormat.format(newDate)
            val xlogFile = File(filesDir, "/xlog/TaoTao_" + dateString + ".xlog")
            if (xlogFile.exists()) {
                logFiles.add(xlogFile)
            }
            println(xlogFile.absolutePath)
        }
        if (logFiles.isNotEmpty()) {
            val logDir = File(filesDir, "xlog")
            val zipFile = File(logDir, referenceDetail.logName)
            // logName comes from the server reply; the canonical check rejects names like "../x",
            // or one that resolves to xlog itself, so the zip stays inside xlog.
            if (!zipFile.canonicalPath.startsWith(logDir.canonicalPath + File.separator)) {
                println("error")
                return
            }
            val zip = ZipFile(zipFile)
            zip.setFileNameCharset("GBK")
            val zipParameters = ZipParameters()
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE)
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL)
            zip.addFiles(logFiles, zipParameters)
            println("success")
            // Upload starts only after the zip has been written.
            CosUploader.uploadLogFile(this, zipFile, referenceId)
        } else {
            println("error")
        }
    }

    override fun createPresenter(): Action2? = null
}
