package com.pririvia.luping.tools.util

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH

/**
 * 默认悬浮窗参数
 *
 * @param context 这里建议传入Applicaton，否则请注意内存泄漏问题
 * @param listenBackEvent 是否监听返回事件
 */
fun defaultFloatParams(context: Context, listenBackEvent: Boolean): WindowManager.LayoutParams {
    val params = WindowManager.LayoutParams()
    // 这些flag决定展示和交互方式，必须初始化
    params.flags = FLAG_NOT_TOUCH_MODAL or FLAG_NOT_FOCUSABLE or FLAG_LAYOUT_NO_LIMITS or FLAG_WATCH_OUTSIDE_TOUCH
    if (listenBackEvent) {
        // 使用非focusable模式可以在收到BACK事件时，改BACK事件传递给输入法或后面的应用
        params.flags = params.flags and FLAG_NOT_FOCUSABLE.inv()
    }
    if (context is Activity) { // 也可以使用token来控制悬浮窗属于谁
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION
    } else {
        params.type = if (SDK_INT < Build.VERSION_CODES.N_MR1) { // win的类型，level依次升高
            if ("Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)) {
                WindowManager.LayoutParams.TYPE_PHONE
            } else {
                WindowManager.LayoutParams.TYPE_TOAST
            }
        } else if (SDK_INT < Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_PHONE
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
    }
    params.format = PixelFormat.RGBA_8888 //默认是不透明，这里为了实现效果先用半透明
    params.gravity = Gravity.LEFT or Gravity.TOP
    params.width = ViewGroup.LayoutParams.WRAP_CONTENT
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
    return params
}

/**
 * 默认悬浮窗参数
 *
 * @param context 这里建议传入Applicaton，否则请注意内存泄漏问题
 */
fun defaultFloatParams(context: Context): WindowManager.LayoutParams {
    return defaultFloatParams(context, false)
}
