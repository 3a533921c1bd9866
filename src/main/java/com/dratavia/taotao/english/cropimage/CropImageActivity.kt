/*
 * Displays the image named by the "path" extra in a ClipViewLayout, and on the use-photo tap it
 * clips the image, writes the bitmap to StorageUtils.getTempImagePath() and finishes with
 * RESULT_OK. A fragment opens it through start(), so the outcome arrives in that fragment's
 * onActivityResult under ImagePicker.cropRequestCode. The result Intent carries no extras, so the
 * cropped image reaches the caller only as the saved file.
 */
package com.dratavia.taotao.english.cropimage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.utils.PhotoPathResolver
import com.dratavia.taotao.english.utils.StorageUtils
import com.dratavia.taotao.english.view.ClipViewLayout

import unnamed.ImagePicker

class CropImageActivity : Activity() {

    /**
     * 裁剪页面
     * 裁剪图片后返回时调用Activity.setResult并传入返回数据
     */

    private var clipView: ClipViewLayout? = null
    private var usePhotoButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both translucent flags exist only from API 19 on, which is why this version check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }

        setContentView(R.layout.activity_cropimageview)
        clipView = findViewById(R.id.cropimageview)

        // The "path" extra is set by start(); a launch by any other route leaves path null.
        val path = intent.getStringExtra("path")
        clipView!!.setImageSrc(Uri.parse(path))

        //取消按钮
        val cancel = findViewById<View>(R.id.tv_cancel)
        // Finishing without setResult gives the caller RESULT_CANCELED.
        cancel?.setOnClickListener { finish() }
        //使用照片
        usePhotoButton = findViewById(R.id.tv_retake)
        usePhotoButton?.setOnClickListener {
            val bitmap = clipView?.clip()
            PhotoPathResolver.saveBitmap(StorageUtils.getTempImagePath(), bitmap)

            //通知上层
            val data = Intent()
            // This is called before finish() so that the result is delivered with the closing
            // activity.
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    companion object{
        fun start(fragment: Fragment, path: String) {
            val intent = Intent(fragment.context, CropImageActivity::class.java)
            intent.putExtra("path", path)
            fragment.startActivityForResult(intent, ImagePicker.cropRequestCode)
        }
    }
}
