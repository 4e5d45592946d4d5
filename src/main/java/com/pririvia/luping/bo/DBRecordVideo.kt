/*
 * Holds one recorded video's metadata as mutable fields with defaults: string id, title, file
 * paths, size, times, duration, dimensions, frame rate, rotation, flags and area text.
 */
package com.pririvia.luping.bo

/**
 * Every field starts as an empty string or zero, except audioType, which starts at 3.
 */
class DBRecordVideo {

    /**
     * id
     */
    var recordID = ""

    /**
     * 标题
     */
    var title = ""

    /**
     * 视频路径
     */
    var videoPath = ""

    /**
     * 缩略图路径
     */
    var thumbPath = ""

    /**
     * 文件大小
     */
    var fileSize: Long = 0

    /**
     * 创建时间
     */

    var createTime: Long = 0

    /**
     * 修改时间
     */
    var updateTime: Long = 0

    /**
     * 时长
     */
    var duration: Long = 0

    /**
     * 视频宽度
     */
    var videoWidth: Int = 0

    /**
     * 视频高度
     */
    var videoHeight: Int = 0

    /**
     * 视频帧率
     */
    var fps: Int = 0

    /**
     * 旋转角度
     */
    var direction: Int = 0

    /**
     * 是否有人脸
     */
    var faceFlag: Int = 0

    /**
     * 是否删除
     */
    var deleteFlag: Int = 0

    /**
     * 视频拍摄地
     */
    var areaInfo = ""

    /**
     * 录制音频类型
     */
    var audioType: Int = 3

}
