package com.pririvia.luping.tools

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File

// 获取文件夹
fun getLogfileDir(context: Context): File {
  val logDir = File(context.getExternalFilesDir(null), "log")
  if (!logDir.exists()) {
    logDir.mkdirs()
  }
  return logDir
}

// 获取xlog初始目录
fun getLogCacheDir(context: Context): File {
  val logDir = File(context.filesDir, "xlog")
  if (!logDir.exists()) {
    logDir.mkdirs()
  }
  return logDir
}

// 获取文件夹
fun getTempFileDir(context: Context): File {
  val logDir = File(context.getExternalFilesDir(null), "temp")
  if (!logDir.exists()) {
    logDir.mkdirs()
  }
  return logDir
}

// 判断数据分区是否有足够空间录制
fun isSDCardEnoughForRecord(): Boolean {
  val dataDir = Environment.getDataDirectory()
  val stat = StatFs(dataDir.path)
  val bytesAvailable = stat.blockSizeLong * stat.availableBlocksLong
  return bytesAvailable / 1000 / 1000 >= 500
}
