package com.dratavia.taotao.english.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Writes photos to the paths the app keeps them at (CropImageActivity saves the cropped head here).
 */
object PhotoPathResolver {

    /**
     * Saves the bitmap as a JPEG at path, making the folder if needed. Returns false when there is
     * no bitmap or the file can't be written.
     */
    fun saveBitmap(path: String, bitmap: Bitmap?): Boolean {
        if (bitmap == null) return false
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
