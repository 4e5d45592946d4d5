package com.pririvia.luping.tools

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * 把图片加入相册（Android 10 起不能登记任意路径，复制一份到公共图片目录）
 */
object AlbumNotifyHelper {
    @Suppress("DEPRECATION")
    fun insertImageToMediaStore(context: Context, path: String, time: Long) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, File(path).name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.DATE_TAKEN, time)
        values.put(MediaStore.Images.Media.DATE_ADDED, time / 1000)
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
            resolver.openOutputStream(uri)?.use { out -> File(path).inputStream().use { it.copyTo(out) } }
        } else {
            values.put(MediaStore.Images.Media.DATA, path)
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }
    }
}
