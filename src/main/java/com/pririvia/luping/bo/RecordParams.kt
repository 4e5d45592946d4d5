/*
 * Holds the recording and screenshot settings as mutable fields. When an instance is created, the
 * video and audio fields copy their defaults from shared companion values. Paths are first set as
 * strings. init then turns recordBasePath and screenshotBasePath into the recordDir and
 * screenshotDir File objects. init must therefore run after the base paths are assigned, or both
 * directories keep their initial File("") values.
 */
package com.pririvia.luping.bo

import java.io.File

class RecordParams {
    /**
     * These defaults are vars on the companion. Changing one affects every RecordParams built
     * later, but not the fields of instances that already exist.
     */
    companion object {
        //视频方向
        var DEFAULT_ORI = 0
        //FPS
        var DEFAULT_FPS = 30
        //比特率
        var DEFAULT_BITRATE = 10000
        //分辨率
        var DEFAULT_RESOLUTION = 720
        //音频比特率
        var AUDIO_DEFAULT_BITRATE = 128
        //音频采样率
        var AUDIO_SIMPLE_RATE = 44100
    }

    /**
     * 设置－帧间隔
     */
    var frameInterval: Int = 1

    /**
     * 声音来源
     */
    var audioRecordType: Int = 1

    /**
     * 设置－分辨率(default 1280 x 720)
     */
    var resolution: Int = DEFAULT_RESOLUTION
    /**
     * 设置－FPS(默认30)
     */
    var fps: Int = DEFAULT_FPS
    /**
     * 设置－方向
     */
    var orientation = DEFAULT_ORI
    /**
     * 设置－音频采样率（default 44100Hz）
     */
    var audioSimpleRate = AUDIO_SIMPLE_RATE
    /**
     * 设置－视频码率（default:1000 x 10）
     */
    var bitrate = DEFAULT_BITRATE
    /**
     * 设置－音频码率（default:128）
     */
    var audioBitrate = AUDIO_DEFAULT_BITRATE

    /**
     * 设置－音频声道数量
     */
    var audioChannel = 2
    /**
     * 设置－延时录制时间 单位(秒)
     */
    var delaySeconds = 3
    /**
     * 占位变量
     */
    var videoEncoder = ""
    /**
     * 占位变量
     */
    var videoEncoderProfile = ""
    /**
     * 占位变量
     */
    var audioEncoder = ""
    /**
     * 占位变量
     */
    var audioEncoderProfile = ""
    /**
     * 设置－录屏存储路径
     */
    @JvmField
    var recordDir = File("")
    /**
     * 设置－截屏存储路径
     */
    var screenshotDir = File("")
    /**
     * 设置－录屏输出路径
     */
    var recordBasePath = ""
    /**
     * 设置－截屏输出路径
     */
    var screenshotBasePath = ""


    /**
     *  插入美颜画布
     */
    var isOpenCanvas = true

    /**
     *  开启区域剪裁
     */
    var isAreaCrop = false

    /**
     * The display toggles default to showing every float view and the complete page. The call,
     * screen-off, shake and silence triggers default to off.
     */
    var isShowScreenShot = true
    //是否显示 录屏悬浮框（Default true）
    var isShowRecordFloatView = true
    //是否录屏的同时显示暂停，停止悬浮框（Default true）
    var isShowControlFloatWhenRecord = true
    //是否显示完成页面（Default true）
    var isShowCompletePage = true

    //来电时暂停录屏
    var pauseWhenCall = false

    //息屏时停止录屏
    var stopWhenScreenOff = false

    //摇一摇暂停
    var shakeToPause = false

    //静音开启
    var isOpenSilenceMode = false

    //静音开启AppName
    var silenceOpenAppName = ""

    //静音开启包名
    var silenceOpenPackageName = ""

    //静音开启时关联延时时间
    var silenceOpenDelayTime = 0

    //静音开启方式
    var silenceOpenValue = 0

    //静音开启时间表(例如: 12:30)
    var silenceOpenSpecifyTime: Long = 0


    //静音关闭延时时间
    var silenceCloseDelayTime = 0

    //静音关闭方式
    var silenceCloseValue = 0

    //静音关闭指定时间表(例如: 12:30)
    var silenceCloseSpecifyTime: Long = 0

    /**
     * Rebuilds both directory File objects from the current base path strings, so it must be
     * called again after either path changes to keep them in step.
     */
    fun init() {
        recordDir = File(recordBasePath)
        screenshotDir = File(screenshotBasePath)
    }


}
