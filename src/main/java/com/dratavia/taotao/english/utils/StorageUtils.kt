/*
 * Resolves the app's working directories, creating each one on every lookup. They go under a
 * TaoTao folder on external storage when it is mounted, otherwise under the app cache directory.
 * The object also deletes directory trees.
 */
package com.dratavia.taotao.english.utils

import android.os.Environment
import com.dratavia.taotao.english.App
import java.io.File

/**
 * 文件存储
 */
object StorageUtils {
    private const val downloadFolder = "download"
    private const val iconFolder = "icon"
    private const val courseFolder = "course"
    private const val courseVersionFolder = "course_v"
    private var appFolderName = "TaoTao"
    private var cacheFolder = "cache"
    private var audioFolder = "audio"
    private var videoFolder = "video"
    private const val jsonFolder = "json"
    private const val speechFolder = "SogoSpeech"

    /**
     * 判断外部存储是否可用
     */
    fun isExternalStorageMounted(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    /**
     * Each read rechecks the mount state and creates the folder; null means the folder could not
     * be created.
     */
    val cacheDirPath: String?
        get() = getDirPath(cacheFolder)

    val audioDirPath: String?
        get() = getDirPath(audioFolder)

    val videoDirPath: String?
        get() = getDirPath(videoFolder)

    /**
     * Recomputes cacheDirPath on each call, so it also creates the cache folder.
     */
    fun getTempImagePath(): String {
        return cacheDirPath + "/temp.jpg"
    }

    /**
     * Example: with storage mounted and the folder audio, the result is the external root plus
     * TaoTao/audio/, ending in a separator.
     */
    fun getDirPath(folder: String): String? {
        val pathBuilder = StringBuilder()
        if (isExternalStorageMounted()) {
            pathBuilder.append(externalRootPath)
        } else {
            pathBuilder.append(appCacheRootPath)
        }
        pathBuilder.append(folder).append(File.separator)
        val dirPath = pathBuilder.toString()
        return if (ensureDirExists(dirPath)) {
            dirPath
        } else {
            null
        }
    }

    val externalRootPath: String
        get() = Environment.getExternalStorageDirectory().absolutePath + File.separator + appFolderName + File.separator

    val appCacheRootPath: String?
        get() = App.getInstance().applicationContext?.cacheDir?.let { it.absolutePath + "/" }

    /**
     * Returns true if the path is already a directory. Otherwise it returns the result of mkdirs,
     * which is false when a plain file sits at that path or creation fails.
     */
    fun ensureDirExists(dirPath: String): Boolean {
        val dir = File(dirPath)
        return if (dir.exists() && dir.isDirectory) {
            true
        } else {
            dir.mkdirs()
        }
    }

    /**
     * Deletes files and recurses into subdirectories first, since File.delete removes only empty
     * directories. The result reflects only the top directory's delete, and a path that is not an
     * existing directory returns false.
     */
    fun deleteRecursively(filePath: String): Boolean {
        val dirPath = if (filePath.endsWith(File.separator)) {
            filePath
        } else {
            filePath + File.separator
        }
        val dir = File(dirPath)
        if (dir.exists() && dir.isDirectory) {
            // listFiles returns null on an I/O error, and then only the final delete is tried.
            val subFiles = dir.listFiles()
            if (subFiles != null) {
                for (file in subFiles) {
                    if (file.isFile) {
                        file.delete()
                    } else if (file.isDirectory) {
                        deleteRecursively(file.absolutePath)
                    }
                }
            }
            return dir.delete()
        }
        return false
    }
}

/**
 * The file path of a local photo given as a path or a file:// URI.
 */
fun String.toPhotoPath(): String = removePrefix("file://")
