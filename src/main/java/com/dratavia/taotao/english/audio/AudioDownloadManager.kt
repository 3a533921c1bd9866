/*
 * Downloads audio from a URL into a cache file in the audio directory and then notifies the caller
 * on the main thread. download stores one callback per URL and posts the URL to a background
 * HandlerThread. That thread's handler deletes any old copy and starts an asynchronous OkHttp
 * call. Every result path removes the URL's callback on the main looper, so the same URL can be
 * downloaded again later.
 */
package com.dratavia.taotao.english.audio

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.extensions.md5Hex
import com.dratavia.taotao.english.utils.StorageUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class AudioDownloadManager {

  companion object {
    /**
     * One shared instance, created on first access under a lock.
     */
    val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      AudioDownloadManager()
    }
  }

  /**
   * Keyed by URL. An entry lives from download() until the main-thread post for that URL runs, and
   * while it exists, repeat requests are dropped.
   */
  private val pendingCallbacks = HashMap<String,()->Unit>()
  private val downloadHandler: Handler

  init {
    val downloadThread = HandlerThread("audio")
    downloadThread.start()
    downloadHandler = Handler(downloadThread.looper, Handler.Callback { msg ->

      val data = msg.data
      val url = data.getString("url")
      // The name comes from url.md5Hex(), so one URL always maps to the same cache file.
      val cacheName = "abc.${url.md5Hex()}"
      val saveFile = File(StorageUtils.audioDirPath, cacheName)
      // Any earlier copy is removed before the request, so after a failed download no file exists
      // for this URL.
      if (saveFile.exists()){
        saveFile.delete()
      }
      val request = Request.Builder().url(url).build()
      // enqueue returns at once, freeing the "audio" thread; onFailure and onResponse run on
      // OkHttp's threads.
      OkHttpClient.Builder().build().newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          // The callback runs even on failure, so callers learn the outcome only by checking
          // whether the file exists.
          Handler(Looper.getMainLooper()).post { pendingCallbacks.remove(url)?.invoke() }
          Logger.i("下载音频error:$url")
          saveFile.delete()
        }

        override fun onResponse(call: Call, response: Response) {

          var ins: InputStream? = null
          val buf = ByteArray(2048)
          var fos: FileOutputStream? = null
          try {
            ins = response.body()?.byteStream()
            fos = FileOutputStream(saveFile)
            ins.use { input ->
              fos.use { output ->
                while (true) {
                  // read gives -1 at end of stream, otherwise a chunk of up to 2048 bytes.
                  val num = input?.read(buf)
                  if (num == -1) {
                    break
                  } else {
                    output.write(buf, 0, num!!)
                  }
                }
              }
            }
            fos.flush()
            fos.close()
            ins?.close()
            // A non-2xx body is still written and then deleted here, so only successful responses
            // leave a cached file.
            if (!response.isSuccessful) saveFile.delete()
            Logger.i("下载音频finish:$url")
            Handler(Looper.getMainLooper()).post {
              val callback = pendingCallbacks[url]
              callback?.invoke()
              pendingCallbacks.remove(url)
            }

          } catch (e: Exception) {
            e.printStackTrace()
            try {
              ins?.close()
              fos?.close()
            } catch (ex: IOException) {
            }
            // A part-written file is no cache; the caller is told, as on a failed request.
            saveFile.delete()
            Handler(Looper.getMainLooper()).post { pendingCallbacks.remove(url)?.invoke() }

          }

        }
      })
      true
    })
  }

  /**
   * If this URL is already pending, the call does nothing and the new callback is discarded. The
   * URL travels in the message Bundle under "url", which the handler reads back.
   */
  fun download(url: String,callback:()->Unit) {
    if (!pendingCallbacks.containsKey(url)) {
      pendingCallbacks[url]=callback

      Logger.i("下载音频:$url")
      val downloadMsg = downloadHandler.obtainMessage()
      val argData = Bundle()
      argData.putString("url", url)
      downloadMsg.data = argData
      downloadHandler.sendMessage(downloadMsg)
    }
  }
}
