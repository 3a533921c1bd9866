/*
 * Uploads a recorded audio file as a multipart form, together with the phonics text and mode, and
 * passes the raw reply string to a callback. Work starts in the constructor, and with a null file
 * nothing is sent and the callback never runs. EvalCallback reports a network failure as an empty
 * string, just like an empty body.
 */
package com.dratavia.taotao.english.audio

import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.UnisoundPhonics
import com.dratavia.taotao.english.extensions.toJsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

class PhonicsEvaluator(phonics: UnisoundPhonics?, file: File?, result:(String)->Unit) {
  init {
    if (file != null) {
      val client = OkHttpClient.Builder().build()
      val formData = MediaType.parse("multipart/form-data")
      val requestBody = RequestBody.create(formData, file)
      // A null phonics or text turns the "text", "mode" and score-coefficient values into the
      // string "null", since toString() is called on a nullable value.
      val phonicsText = phonics?.text?.toJsonObject()
      val requestData = MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart("text", phonicsText.toString())
          .addFormDataPart("mode", phonics?.mode.toString())
          .addFormDataPart("voice", file.name, requestBody)
          .build()
      val request = Request.Builder()
          .url(AppConfig.serverUrl("http://edu.hivoice.cn:8085/eval/mp3"))
          .header("appkey", "YOUR_APP_KEY")
          .header("score-coefficient", phonics?.score_coefficient.toString())
          .post(requestData)
          .build()
      // The result callback runs on an OkHttp thread, not the main thread.
      client.newCall(request).enqueue(EvalCallback(file,phonics,result))

    }
  }


  class EvalCallback(private val file: File,private val phonics: UnisoundPhonics?,private val result:(String)->Unit):Callback{

    override fun onFailure(call: Call, e: IOException) {
      e.printStackTrace()
      result.invoke("")
    }



    override fun onResponse(call: Call, response: Response) {
      val resultStr =response.body()?.string()?:""
      Logger.i(resultStr)
      result.invoke(resultStr)
    }
  }
}
