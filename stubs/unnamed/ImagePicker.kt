// Stand-in for unnamed.ImagePicker, the app's own image-picking helper. Its source is missing (the
// decompiler put it in the default package) and no picker library has these members, so it is
// written from its callers: UserDialog (gallery result, crop result) and CropImageActivity.start.
package unnamed

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object ImagePicker {

    /** The request code CropImageActivity is started with. */
    const val cropRequestCode = 0x1c0

    /**
     * The code under which UserDialog uploads the new head photo. A camera or gallery photo always
     * goes through the crop screen first, so the photo to upload arrives with the crop result.
     */
    fun cameraRequestCode(): Int = cropRequestCode

    /**
     * The file path of the image an ACTION_PICK result points at, or null if there is none. A
     * content:// image with no file path of its own is copied to a file in the cache dir.
     */
    fun getPickedPath(intent: Intent, activity: Activity): String? {
        val uri: Uri = intent.data ?: return null
        return when (uri.scheme) {
            null, ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> queryDataColumn(uri, activity) ?: copyToCache(uri, activity)
            else -> null
        }
    }

    private fun queryDataColumn(uri: Uri, activity: Activity): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        return try {
            activity.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }?.takeIf { File(it).canRead() }
        } catch (e: Exception) {
            null
        }
    }

    private fun copyToCache(uri: Uri, activity: Activity): String? {
        val file = File(activity.cacheDir, "picked_image")
        return try {
            val input = activity.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
