/*
 * RxJava mapping function that ignores its Unit input and returns the image upload request for the
 * multipart part fixed at construction.
 */
package com.dratavia.taotao.english.main

import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.UploadResult
import io.reactivex.functions.Function
import io.reactivex.Observable
import okhttp3.MultipartBody

class UploadMapper(private val part: MultipartBody.Part) : Function<Unit, Observable<UploadResult>> {

    override fun apply(it: Unit): Observable<UploadResult> = AppConfig.api.uploadImage(part)
}
