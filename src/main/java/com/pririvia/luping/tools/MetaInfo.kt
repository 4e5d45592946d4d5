package com.pririvia.luping.tools

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/**
 * 视频文件的元信息（时长毫秒、宽高、首帧缩略图）
 */
class MetaInfo(path: String) {
    var duration: Long = 0
    var width: Int = 0
    var height: Int = 0
    var thumbnail: Bitmap? = null

    init {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            thumbnail = retriever.frameAtTime
        } finally {
            retriever.release()
        }
    }
}
