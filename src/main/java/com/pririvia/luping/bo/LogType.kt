/*
 * Lists eleven log categories, and each one carries a label in des.
 */
package com.pririvia.luping.bo

/**
 * Labels are not unique: RECORD and SERVICE share the same des text, so des alone cannot tell them
 * apart.
 */
enum class LogType(val des:String) {


    /**
     * 录屏服务
     */
    RECORD("录屏服务"),
    /**
     * 编码
     */
    ENCODER("encoder"),
    /**
     * 合成
     */
    MUXER("muxer"),
    /**
     * 麦克
     */
    MIC("microphone"),
    /**
     * 应用录制
     */
    AUDIOPLAYBACK("audioPlayback"),

    /**
     * 悬浮框
     */
    FLOAT_WINDOWS("悬浮框"),
    /**
     * 录屏服务
     */
    SERVICE("录屏服务"),
    /**
     * 设置
     */
    SETTING("设置"),

    /**
     * 音频相关
     */
    AUDIO("音频"),

    /**
     * 录屏操作
     */
    OPERATOR("操作"),

    /**
     * 通知栏
     */
    NOTIFY_BAR("通知栏")
}
