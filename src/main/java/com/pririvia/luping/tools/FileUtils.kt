/*
 * File helpers: choose a cache directory depending on whether external storage is mounted or
 * removable, delete files recursively, copy a file with progress and completion callbacks, and
 * queue a download through the system DownloadManager. The cache helpers call each other:
 * getDiskCacheDir relies on isExternalStorageRemovable and getExternalCacheDir.
 */
package com.pririvia.luping.tools

import android.annotation.TargetApi
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.math.roundToInt

object FileUtils {


    /**
     * 检查外部存储是否处于可移除状态
     *
     * @return true：外部存储设备可移除；否则false
     */
    @TargetApi(9)
    fun isExternalStorageRemovable(): Boolean {
        // When hasGingerbread is false, storage is treated as removable.
        return if (AndroidVersionCheckUtils.hasGingerbread()) {
            Environment.isExternalStorageRemovable()
        } else true
    }

    /**
     * 获取磁盘缓存文件目录
     */
    fun getDiskCacheDir(context: Context): File {
        var cachePath: String
        // External cache is used when storage is mounted or built in; otherwise the internal cache
        // directory.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
                || !isExternalStorageRemovable()
        ) {
            cachePath = getExternalCacheDir(context).path
        } else {
            cachePath = context.cacheDir.path
        }
        return File(cachePath + File.separator)
    }
    /**
     * 获取存储cache的文件路径
     *
     * @param context
     */
    fun getExternalCacheDir(context: Context): File {
        return if (AndroidVersionCheckUtils.hasFroyo()) {
            // Falls back to the internal cache when no external cache directory is available.
            context.externalCacheDir ?: context.cacheDir
        } else {
            val cacheDir = "/data/data/" + context.packageName + "/cache"
            File(cacheDir)
        }
    }


    fun wisdomMakeDir(context: Context): File {
        val state = Environment.getExternalStorageState()
        val dir = if (Environment.MEDIA_MOUNTED == state || !Environment.isExternalStorageRemovable()) {
            context.externalCacheDir!!
        } else {
            context.cacheDir
        }
        dir.exists()
        return dir
    }


     /**
     * 删除文件或目录
     *
     * @param file
     * @return
     */
    fun deleteFile(file: File): Boolean {
        // A missing file counts as already deleted.
        if (!file.exists())
            return true

        if (file.isDirectory) {
            // Children are removed first so the directory is empty for its own delete; failed
            // child deletes are ignored and show up only as a false result here.
            for (child in file.listFiles()) {
                deleteFile(child)
            }
        }

        return file.delete()
    }

    /**
     * 拷贝文件
     *
     * @param src      原文件路径
     * @param dest     目标文件路径
     * @param progress 进度回调
     * @param complete 拷贝结束回调
     */
    fun copyFile(
        src: File, dest: File, progress: ((Int) -> Unit)? = null,
        complete: ((Exception?) -> Unit)? = null
    ) {
        var `is`: FileInputStream? = null
        var os: FileOutputStream? = null

        try {
            `is` = FileInputStream(src)
            os = FileOutputStream(dest)

            val fileSize = src.length()
            var progressSize = 0L

            // 1 MiB chunks: a 3 MiB file reports 33, 67, 100, then 100 again after flush.
            val buffer = ByteArray(1024 * 1024)
            var ret = -1
            // The lambda stores the read count in ret and returns it, acting as an assignment
            // inside the loop condition.
            while ({ ret = `is`.read(buffer);ret }() != -1) {
                os.write(buffer, 0, ret)
                progressSize += ret
                // An empty source never enters the loop, so fileSize zero is never divided by.
                progress?.invoke((progressSize * 100f / fileSize).roundToInt())
            }

            os.flush()
            progress?.invoke(100)
            // complete gets null on success or the caught exception; progress may already have
            // reported partial values.
            complete?.invoke(null)
        } catch (e: Exception) {
            e.printStackTrace()
            complete?.invoke(e)
        } finally {
            `is`?.close()
            os?.close()
        }
    }


    fun downLoad(context: Context, downloadUrl: String, fileName: String) {
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
        // Saves under the "/download/" public external directory with the given name; the returned
        // download ID from enqueue is discarded.
        request.setDestinationInExternalPublicDir("/download/", fileName)
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
    }
}
