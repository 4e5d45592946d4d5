package com.pririvia.luping.tools

import android.media.MediaCodecInfo
import android.media.MediaCodecList

object CommonUtils {

    /**
     * 本机支持该类型的编码器
     */
    fun findEncodersByType(mimeType: String): Array<MediaCodecInfo> {
        return MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(mimeType, true) }
        }.toTypedArray()
    }

    /**
     * 例: AVCProfileHigh-AVCLevel41
     */
    fun avcProfileLevelToString(avcProfileLevel: MediaCodecInfo.CodecProfileLevel): String {
        val profile = profileLevelNames("AVCProfile")[avcProfileLevel.profile] ?: avcProfileLevel.profile.toString()
        val level = profileLevelNames("AVCLevel")[avcProfileLevel.level] ?: avcProfileLevel.level.toString()
        return "$profile-$level"
    }

    /**
     * AAC 的各个 profile 名称
     */
    fun aacProfiles(): Array<String> = profileLevelNames("AACObject").values.toTypedArray()

    // CodecProfileLevel 中以 prefix 开头的常量: 值 -> 名称
    private fun profileLevelNames(prefix: String): Map<Int, String> {
        val names = LinkedHashMap<Int, String>()
        for (field in MediaCodecInfo.CodecProfileLevel::class.java.fields) {
            if (field.name.startsWith(prefix) && field.type == Int::class.javaPrimitiveType) {
                names.getOrPut(field.getInt(null)) { field.name }
            }
        }
        return names
    }
}
