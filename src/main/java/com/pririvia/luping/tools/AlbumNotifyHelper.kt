package com.pririvia.luping.tools

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import java.io.File

/**
 * 通知相册有新的图片
 */
object AlbumNotifyHelper {
    @Suppress("DEPRECATION")
    fun insertImageToMediaStore(context: Context, path: String, time: Long) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DATA, path)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, File(path).name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.DATE_TAKEN, time)
        values.put(MediaStore.Images.Media.DATE_ADDED, time / 1000)
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }
}
