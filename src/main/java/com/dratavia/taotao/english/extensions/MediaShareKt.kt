/*
 * Holds two Context helpers: one copies an image file into the system gallery, and the other asks
 * the WeChat client to open a mini program.
 */
package com.dratavia.taotao.english.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File

/**
 * 保存图片到相册
 */
fun Context.saveImageToGallery(file: File, onDone: (() -> Unit)? = null) {
    // Any exception is swallowed, and onDone then does not run.
    try {
        // 把文件插入到系统图库
        MediaStore.Images.Media.insertImage(contentResolver, file.absolutePath, file.name + ".jpg", null)
        // 通知图库更新
        val uri = Uri.fromFile(file)
        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        onDone?.invoke()
    } catch (e: Throwable) {
    }
}

fun Context.launchMiniProgram(path: String? = null): Boolean {
    val iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
    val req = WXLaunchMiniProgram.Req()
    req.userName = "YOUR_MINI_PROGRAM_ID"
    // A null path falls back to the teacher page, and the result only says whether sendReq
    // accepted the request.
    req.path = path ?: "pages/teacher/teacher"
    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
    return iwxapi.sendReq(req)
}
