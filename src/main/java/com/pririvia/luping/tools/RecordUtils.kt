package com.pririvia.luping.tools

import android.content.Context
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Point
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.WindowManager
import com.pririvia.luping.MainActivity
import com.pririvia.luping.bo.LogType
import com.pririvia.luping.presenter.QmMethodChannel
import kotlin.math.floor

class RecordUtils {
    companion object {
        fun obtainSupportRecordHeight(resolution: Int, orientation: Int): Pair<Int, String?> {
            var width: Int
            var height: Int
            var codec: String?
            val wm = MainActivity.getInstance()!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val realSize = Point()
            wm.defaultDisplay.getRealSize(realSize)
            // 获取硬件长宽比
            val scale = if (MainActivity.getInstance()!!.resources.configuration.orientation == ORIENTATION_PORTRAIT) realSize.y * 1f / realSize.x else realSize.x * 1f / realSize.y
            // 计算符合要求分辨率（由于编码器需要分辨率长宽均要求为16的倍数需要调整）
            if (orientation == 0) {
                height = floor(resolution * scale).toInt()
                width = resolution
            } else {
                width = floor(resolution * scale).toInt()
                height = resolution
            }
            width = adjustStride(width)
            height = adjustStride(height)
            // 取得最适合编码器后再回头计算实际长宽比
            var format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            codec = MediaCodecList(MediaCodecList.ALL_CODECS).findEncoderForFormat(format)
            if (codec == null) {
                QmMethodChannel.getInstance().sendLog(LogType.SETTING, "failed to get codec for width:$width,height:$height")
                if (orientation == 0) height = resolution / 9 * 16
                else width = resolution / 9 * 16
                // 取得最适合编码器后再回头计算实际长宽比
                if (orientation == 0) width = floor(height / scale).toInt()
                else height = floor(width / scale).toInt()
                height = adjustStride(height)
                width = adjustStride(width)
                format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
                codec = MediaCodecList(MediaCodecList.ALL_CODECS).findEncoderForFormat(format)
                if (codec == null) {
                    QmMethodChannel.getInstance().sendLog(LogType.SETTING, "不支持的分辨率 width:$width,height:$height")
                    return Pair(-1, codec)
                } else {
                    QmMethodChannel.getInstance().sendLog(LogType.SETTING, "分辨率为 width:$width,height:$height")
                }
            } else {
                QmMethodChannel.getInstance().sendLog(LogType.SETTING, "分辨率为 width:$width,height:$height")
            }

            return Pair(if (orientation == 1) width else height, codec)
        }

        fun adjustStride(size: Int): Int {
            return if (size % 16 != 0) {
                ((size / 16) * 16) + 16
            } else size
        }
    }
}
