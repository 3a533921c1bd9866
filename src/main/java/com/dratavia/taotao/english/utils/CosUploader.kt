/*
 * Uploads files to COS object storage: picture-book audio, speech recordings paired with a text
 * file, and log files. Each public method builds its own CosXmlService and TransferManager for the
 * ap-beijing region. A SessionCredentialProvider gets credentials with a GET request to the
 * get_secret server URL. Uploads run asynchronously, and each one gets a nested listener class.
 * The listener logs failures and retries recording uploads once through the same TransferManager;
 * for log files, it reports a successful upload to the server through the API.
 */
package com.dratavia.taotao.english.utils

import android.content.Context
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.NetResult
import com.dratavia.taotao.english.extensions.formattedDate
import com.dratavia.taotao.english.extensions.logError
import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.transfer.TransferConfig
import com.tencent.cos.xml.transfer.TransferManager
import com.tencent.qcloud.core.auth.SessionCredentialProvider
import com.tencent.qcloud.core.http.HttpRequest
import java.io.File
import java.net.MalformedURLException
import java.net.URL

object CosUploader {
    /**
     * 上传文件到 COS
     * @param cosPath ：COS 上的目标路径
     * @param context：Context
     * @param srcPath：待上传文件路径
     */

    fun uploadFile(cosPath: String, context: Context, srcPath: String, bucket: String = "course-picbook-wavs-YOUR_COS_APP_ID") {
        // The NetworkUtils query string is appended to the secret endpoint, and
        // AppConfig.serverUrl maps the result; the URL constructor throws MalformedURLException if
        // the result is not a valid URL.
        val url = URL(AppConfig.serverUrl("https://www.course-server.example/course/live/get_secret?${NetworkUtils.buildQueryString()}"))
        val cosConfig = CosXmlServiceConfig.Builder()
                .isHttps(true)
                .setAppidAndRegion("YOUR_COS_APP_ID", "ap-beijing")
                .setDebuggable(true)
                .builder()
        val provider = SessionCredentialProvider(HttpRequest.Builder().url(url).method("GET").build())
        val cosXmlService = CosXmlService(context, cosConfig, provider)

        val transferConfig = TransferConfig.Builder().build()
        val transferManager = TransferManager(cosXmlService, transferConfig)

        // The outcome goes only to PicBookUploadListener, which logs failures, so callers get no
        // result back from this method.
        transferManager.upload(bucket, cosPath, srcPath, null)
                .setCosXmlResultListener(PicBookUploadListener(cosPath))
    }

    /**
     * 上传录音
     */
    fun uploadRecording(wavPath: String, score: Float, content: String, backAnswer: String, wxSessionId: String, context: Context, cidd: String, home: Boolean, ios: Boolean, timestamp: Long, svr: Boolean = false, corpusId: String = "") {
        // Any exception thrown while building the text file or the clients is caught and only
        // printed, so it does not reach the caller; failures of the uploads themselves arrive
        // later in the listeners.
        try {
            com.orhanobut.logger.Logger.i(content)
            // An empty cidd is replaced by 0_0_0, so the remote key always has a non-empty first
            // path segment.
            val cidStr = if (cidd.isEmpty()) "0_0_0" else cidd
            // Fields are joined by a literal $$$, because only the fourth $ starts a template. In
            // svr mode the text is format1.0: followed by content, backAnswer and corpusId.
            // Otherwise content must contain ||. For content hello||world, backAnswer ok and score
            // 0.8 the text is hello$$$ok$$$0.8$$$world; without || the parts[1] access throws and
            // the catch below handles it.
            val fileContent = if (svr) {
                "format1.0:$content$$$$backAnswer$$$$corpusId"
            } else {
                val parts = content.split("||")
                "${parts[0]}$$$$backAnswer$$$$score$$$${parts[1]}"
            }
            val date = timestamp.formattedDate()
            // Each \$ is a literal dollar sign, giving $<date>$<drataviaId>$<channelName>-APad or
            // APhone-main or home; the txt and wav keys share this base name and differ only in
            // extension.
            val fileName = "\$$date\$${AppConfig.drataviaId}\$${AppConfig.channelName}-${if (AppConfig.isPad) "APad" else "APhone"}-${if (home) "main" else "home"}"
            // The local text file is named by the current time in milliseconds, so its name has no
            // relation to the remote key.
            val file = File(StorageUtils.cacheDirPath, "${System.currentTimeMillis()}.txt")
            file.createNewFile()
            file.writeText(fileContent)
            // The ios flag picks the bucket, and both files of one recording go to that same
            // bucket.
            val bucketStr = if (ios) "course-phone-wavs-YOUR_COS_APP_ID" else "course-wavs-YOUR_COS_APP_ID"
            val txtKey = "$cidStr/$fileName.txt"
            val txtPath = file.absolutePath
            val url = URL(AppConfig.serverUrl("https://www.course-server.example/course/live/get_secret?${NetworkUtils.buildQueryString()}"))
            val cosConfig = CosXmlServiceConfig.Builder()
                    .setAppidAndRegion("YOUR_COS_APP_ID", "ap-beijing")
                    .setDebuggable(true)
                    .builder()
            val provider = SessionCredentialProvider(HttpRequest.Builder().url(url).method("GET").build())
            val cosXmlService = CosXmlService(context, cosConfig, provider)
            val transferConfig = TransferConfig.Builder().build()
            val transferManager = TransferManager(cosXmlService, transferConfig)
            //上传 txt
            transferManager.upload(bucketStr, txtKey, txtPath, null).setCosXmlResultListener(TxtUploadListener(txtKey, transferManager, bucketStr, txtPath))
            // The txt and wav uploads start one after the other without waiting on each other, so
            // they run at the same time and either may finish first; each has its own listener
            // that retries once.
            val wavKey = "$cidStr/$fileName.wav"
            //上传 wav
            transferManager.upload(bucketStr, wavKey, wavPath, null).setCosXmlResultListener(WavUploadListener(txtKey, transferManager, bucketStr, wavKey, wavPath))
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * 上传日志文件
     * @param filePath 日志文件路径
     */
    @Throws(MalformedURLException::class)
    fun uploadLogFile(context: Context, filePath: File, time: Long) {
        // A MalformedURLException from this constructor propagates to the caller, as the @Throws
        // annotation declares.
        val url = URL(AppConfig.serverUrl("https://www.course-server.example/course/live/get_secret?${NetworkUtils.buildQueryString()}"))
        val cosConfig = CosXmlServiceConfig.Builder()
                .setAppidAndRegion("YOUR_COS_APP_ID", "ap-beijing")
                .setDebuggable(true)
                .builder()
        val provider = SessionCredentialProvider(HttpRequest.Builder().url(url).method("GET").build())
        val cosXmlService = CosXmlService(context, cosConfig, provider)
        val transferConfig = TransferConfig.Builder().build()
        val transferManager = TransferManager(cosXmlService, transferConfig)
        val bucketStr: String = "course-xlog-YOUR_COS_APP_ID"
        // Only the file's name is kept, so log files with the same name from different directories
        // map to the same key Android/<name>.
        val cosPath = "Android/${filePath.name}"
        // The time value plays no part in the upload itself; the listener carries it and sends it
        // to the server once the upload succeeds.
        transferManager.upload(bucketStr, cosPath, filePath.absolutePath, null)
                .setCosXmlResultListener(LogFileUploadListener(filePath, time, cosPath))
    }

    private fun ignore(s: String) {

    }

    /**
     * On success, reports to the server that the instruction for time is finished; on failure, it
     * only logs and reports nothing.
     */
    class LogFileUploadListener(private val filePath: File, private val time: Long, private val cosPath: String) : CosXmlResultListener {
        override fun onSuccess(request: CosXmlRequest?, result: CosXmlResult?) {
            ignore(filePath.absolutePath)
            // Both the subscription and the observation run on the IO scheduler, so the handlers
            // run off the main thread; each handler casts its argument and then discards it.
            AppConfig
                    .api
                    .markInstructionFinished(time)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(NetResultSuccessHandler, NetResultErrorHandler)
        }

        override fun onFail(request: CosXmlRequest?, exception: CosXmlClientException?, serviceException: CosXmlServiceException?) {
            "日志文件上传失败,PATH:$cosPath 失败原因：${exception?.localizedMessage} | ${serviceException?.httpMessage} ".logError("VIDEO")
        }

        object NetResultSuccessHandler : io.reactivex.functions.Consumer<Any> {
            override fun accept(t: Any) {
                handleResult(t as NetResult<Any>)
            }
            private fun handleResult(result: NetResult<Any>) {

            }
        }

        object NetResultErrorHandler : io.reactivex.functions.Consumer<Any> {
            override fun accept(t: Any) {
                handleError(t as Throwable)
            }
            private fun handleError(error: Throwable) {

            }
        }


    }

    /**
     * Handles the wav half of a recording. Success does nothing. A first failure is logged, and
     * the same key and path are uploaded again through the shared TransferManager. If the retry
     * also fails, that is only logged, so there are at most two attempts.
     */
    class WavUploadListener(private val txtCosPath: String, private val manager: TransferManager, private val bucket: String, private val wavKey: String, private val wavPath: String) : CosXmlResultListener {
        override fun onSuccess(request: CosXmlRequest?, result: CosXmlResult?) {

        }

        override fun onFail(request: CosXmlRequest?, e: CosXmlClientException?, serviceException: CosXmlServiceException?) {
            "语音wav文件上传失败 1 ,PATH:$txtCosPath 失败原因：${e?.localizedMessage} | ${serviceException?.httpMessage} ".logError("WAV")
            //重传一次
            manager.upload(bucket, wavKey, wavPath, null).setCosXmlResultListener(object : CosXmlResultListener {
                override fun onSuccess(request: CosXmlRequest?, result: CosXmlResult?) {

                }

                override fun onFail(request: CosXmlRequest?, e: CosXmlClientException?, serviceException: CosXmlServiceException?) {
                    "语音wav文件上传失败 2 ,PATH:$txtCosPath 失败原因：${e?.localizedMessage} | ${serviceException?.httpMessage} ".logError("WAV")
                }
            })
        }
    }

    /**
     * Works the same way as WavUploadListener for the text file: one retry under the same key, and
     * a second failure is only logged.
     */
    class TxtUploadListener(private val cosPath: String, private val manager: TransferManager, private val bucket: String, private val srcPath: String) : CosXmlResultListener {
        override fun onSuccess(request: CosXmlRequest?, result: CosXmlResult?) {

        }

        override fun onFail(request: CosXmlRequest?, e: CosXmlClientException?, serviceException: CosXmlServiceException?) {
            "语音txt文件上传失败 1,PATH:$cosPath 失败原因：${e?.localizedMessage} | ${serviceException?.httpMessage} ".logError("WAV")
            //重传一次
            manager.upload(bucket, cosPath, srcPath, null)
                    .setCosXmlResultListener(object : CosXmlResultListener {
                        override fun onSuccess(request: CosXmlRequest?, result: CosXmlResult?) {

                        }

                        override fun onFail(request: CosXmlRequest?, e: CosXmlClientException?, serviceException: CosXmlServiceException?) {
                            "语音txt文件上传失败 2,PATH:$cosPath 失败原因：${e?.localizedMessage} | ${serviceException?.httpMessage} ".logError("WAV")
                        }
                    })
        }
    }

    /**
     * Failures are logged under the PicBook tag, and no retry is made.
     */
    class PicBookUploadListener(private val cosPath: String) : CosXmlResultListener {
        override fun onSuccess(request: CosXmlRequest?, result: CosXmlResult?) {

        }

        override fun onFail(request: CosXmlRequest?, e: CosXmlClientException?, serviceException: CosXmlServiceException?) {
            "绘本语音 wav 文件上传失败,PATH:$cosPath 失败原因：${e?.localizedMessage} | ${serviceException?.httpMessage}".logError("PicBook")
        }
    }
}
