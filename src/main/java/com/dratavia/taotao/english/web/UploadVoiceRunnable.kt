/*
 * Takes fileName and bucket from JSON params and uploads the speech manager's current wav
 * recording through CosUploader. The upload happens only when both keys and a recording path
 * exist.
 */
package com.dratavia.taotao.english.web

import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.speech.DrataviaSpeechManager
import com.dratavia.taotao.english.utils.CosUploader
import com.dratavia.taotao.english.utils.JsonWrapper

internal class UploadVoiceRunnable(private val params: String) : Runnable {
    override fun run() {
        val jsonWrapper = JsonWrapper(params)
        val fileName = jsonWrapper.getString("fileName")
        val bucket = jsonWrapper.getString("bucket")
        // A missing key drops the request without any callback to the page.
        if (fileName == null || bucket == null)
            return
        val wavPath = DrataviaSpeechManager.instance.getWavPath()
        // With no recording, nothing is uploaded and nothing is reported.
        if (wavPath != null) {
            CosUploader.uploadFile(fileName, App.getInstance(), wavPath, bucket)
        }
    }
}
