package com.dratavia.taotao.english.main

import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.UploadResult
import io.a.d.e
import io.a.e_2
import okhttp3.w

class UploadMapper(private val part: w.b_2) : e<Unit, e_2<UploadResult>> {

    override fun b(it: Unit): e_2<UploadResult> = AppConfig.localStore.uploadImage(part)
}
