package com.pririvia.luping.tools

import android.content.Context
import com.pririvia.luping.ui.adapter.PixelAdapter

/**
 * 设计稿宽度尺寸换算为本屏幕像素
 */
fun w(size: Int, context: Context): Int = PixelAdapter.trueWidth(size, context.resources.displayMetrics)

/**
 * 设计稿高度尺寸换算为本屏幕像素
 */
fun h(size: Int, context: Context): Int = PixelAdapter.trueHeight(size, context.resources.displayMetrics)

/**
 * Without the JvmName both would compile to the same JVM signature as w(size, context) and clash.
 */
@JvmName("designWidth")
fun Int.w(context: Context): Int = w(this, context)

/**
 * Same reason as designWidth: this avoids a clash with h(size, context).
 */
@JvmName("designHeight")
fun Int.h(context: Context): Int = h(this, context)
