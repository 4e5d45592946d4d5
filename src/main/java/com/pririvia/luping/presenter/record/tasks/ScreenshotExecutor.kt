/*
 * Captures a single screenshot through a MediaProjection and saves it as a JPEG. capture mirrors
 * the screen at its real pixel size into a virtual display that feeds an ImageReader. The reader's
 * callback runs on a private HandlerThread and takes one frame. That frame is copied into a bitmap
 * and written under the screenshot directory from QmMethodChannel's params. The file is then
 * registered with the media store and the app database, and a toast is shown through mMainHandler.
 * Each call to capture builds its own display and reader and releases both after that single
 * frame.
 */
package com.pririvia.luping.presenter.record.tasks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.text.format.DateFormat
import android.view.WindowManager
import android.widget.Toast

import com.pririvia.luping.R
import com.pririvia.luping.bo.DBPicture
import com.pririvia.luping.presenter.QmMethodChannel
import com.pririvia.luping.tools.AlbumNotifyHelper
import com.pririvia.luping.tools.resText
import com.pririvia.luping.tools.uiThread

import java.io.File
import java.io.FileOutputStream
import java.util.Date

class ScreenshotExecutor(val context: Context) {
    /**
     * Thread that delivers the ImageReader callbacks; it is started in init before its looper is
     * read for mWorkHandler.
     */
    private val workThread = HandlerThread("Screenshot")
    private val mWorkHandler: Handler
    /**
     * Bound to the looper of the thread that constructs this executor, so the success toast is
     * shown on that thread.
     */
    internal val mMainHandler = Handler()

    init {
        workThread.start()
        mWorkHandler = Handler(workThread.looper)
    }

    @Suppress("DEPRECATION")
    fun capture(projection: MediaProjection) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val realSize = Point()
        wm.defaultDisplay.getRealSize(realSize)
        // Uses the screen's real pixel size, so each image covers the full display at native
        // resolution.
        val vd = projection.createVirtualDisplay(
            context.resText(R.string.app_name),
            realSize.x,
            realSize.y,
            1,
            1,
            null, null, null
        )
        // Up to 2 images can be held at once; acquireLatestImage later skips any older queued
        // frame.
        val reader = ImageReader.newInstance(
            realSize.x,
            realSize.y,
            PixelFormat.RGBA_8888,
            2
        )
        vd.surface = reader.surface
        reader.setOnImageAvailableListener({
            // 只取第一帧之后 500ms 的画面，之后的帧不再安排
            it.setOnImageAvailableListener(null, null)
            uiThread(500) {
                vd.release()
                // createBitmap
                val image = reader.acquireLatestImage()
                val planes = image.planes
                val width = image.width
                val height = image.height
                val buffer = planes[0].buffer

                // 必须得加，不然保存的图片为倾斜照片,
                val pixelStride = planes[0].pixelStride
                val rowStride = planes[0].rowStride
                // Example: width 1080, pixelStride 4 and rowStride 4352 give 32 padding bytes, so
                // the bitmap is made 1088 pixels wide to match the buffer's row layout.
                val rowPadding = rowStride - pixelStride * width
                // create bitmap
                val bmp = Bitmap.createBitmap(
                    width + rowPadding / pixelStride,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                bmp.copyPixelsFromBuffer(buffer)
                // Crops away the padding columns so the saved image is exactly width by height.
                val bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height)
                image.close()
                reader.close()

                // save
                val screenshotPath = screenShotFilePath
                screenshotPath ?: return@uiThread
                // Saved at JPEG quality 100; a second capture within the same second gets the same
                // name and overwrites the file.
                FileOutputStream(File(screenshotPath)).use {
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        it
                    )
                }
                bitmap.recycle()
                // notify media store
                AlbumNotifyHelper.insertImageToMediaStore(context, screenshotPath, System.currentTimeMillis())
                // The database record marks the file as not deleted and stamps it with the
                // insertion time.
                val dbItem = DBPicture()
                dbItem.isDelete = 0
                dbItem.filePath = screenshotPath
                dbItem.createTime = System.currentTimeMillis()
                QmMethodChannel.getInstance().insertScreenshotItem(dbItem)
                mMainHandler.post {
                    Toast.makeText(context, "截屏保存成功", Toast.LENGTH_LONG).show()
                }
            }
        }, mWorkHandler)
    }

    private val screenShotFilePath: String?
        get() {
            // The file name is the current local time to the second, formatted as yyyyMMdd_HHmmss
            // with a .jpg suffix.
            return File(
                QmMethodChannel.getInstance().obtainParams().screenshotDir,
                "${DateFormat.format("yyyyMMdd_HHmmss", Date())}.jpg"
            ).path
        }
}
