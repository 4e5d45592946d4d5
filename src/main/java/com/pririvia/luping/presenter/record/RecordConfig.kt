/*
 * Shared recording constants: the AAC and H.264 MIME types from MediaFormat, orientation flags
 * (HOR 1, VER 0) and mode ids 1 to 5.
 */
package com.pririvia.luping.presenter.record

import android.media.MediaFormat

/**
 * 录制音频aac格式
 */
const val AUDIO_AAC = MediaFormat.MIMETYPE_AUDIO_AAC

/**
 * 视频h264格式
 */
const val VIDEO_AVC = MediaFormat.MIMETYPE_VIDEO_AVC

const val ORIENTATION_HOR = 1
const val ORIENTATION_VER = 0

/**
 * 极速模式配置
 */
const val MODE_EXTRA_CONFIG = 1

/**
 * 高清模式配置
 */
const val MODE_HIGH_CONFIG = 2

/**
 * 标准模式配置
 */
const val MODE_STANDARD_CONFIG = 3

/**
 * 默认模式配置
 */
const val MODE_NORMAL_CONFIG = 4

/**
 * 自由设置
 */
const val MODE_CUSTOM_CONFIG = 5
