/*
 * Blocking OkHttp GET that writes the response body to a file and returns true, or false on a
 * non-success status or any exception. It runs on the calling thread; TaoWebFragment.downloadImage
 * wraps it in Observable.fromCallable on the io scheduler.
 */
package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.net.NetUtil
import okhttp3.Request
import java.io.File
import java.util.concurrent.Callable

class ShareImageDownloader(private val url: String,
                           private val file: File) : Callable<Boolean> {

    override fun call(): Boolean {
        return downloadToFile()
    }

    private fun downloadToFile(): Boolean {
        return try {
            val body = NetUtil.okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .get()
                    .build()
            ).execute().also { if (!it.isSuccessful) { it.close(); return false } }.body()
            body?.use {
                it.byteStream().use { input ->
                    file.outputStream().use { output ->
                        output.write(input.readBytes())
                    }
                }
            }
            true
        } catch (t: Throwable) {
            // A partly written file is removed, so the fragment's file.exists() cache check never
            // picks it up.
            file.delete()
            false
        }
    }
}
