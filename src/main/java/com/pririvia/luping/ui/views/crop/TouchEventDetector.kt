/*
 * Turns raw MotionEvents into down, move and up callbacks. Each move receives the previous point
 * and the delta from it.
 */
package com.pririvia.luping.ui.views.crop

import android.view.MotionEvent

/**
 * 把触摸事件转换为按下、移动（含位移）、抬起
 */
class TouchEventDetector {

    interface TouchEventListener {
        fun onTouchDown(x: Float, y: Float)
        fun onTouchMoved(srcX: Float, srcY: Float, deltaX: Float, deltaY: Float)
        fun onTouchUp(x: Float, y: Float)
    }

    private var mListener: TouchEventListener? = null
    private var mLastX = 0f
    private var mLastY = 0f

    fun setTouchEventListener(listener: TouchEventListener) {
        mListener = listener
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a listener the event is refused, and the last point is not updated.
        val listener = mListener ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener.onTouchDown(event.x, event.y)
            // The delta is measured from the point stored at the end of the previous event, so the
            // first move after a down is measured from the down point.
            MotionEvent.ACTION_MOVE -> listener.onTouchMoved(mLastX, mLastY, event.x - mLastX, event.y - mLastY)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener.onTouchUp(event.x, event.y)
        }
        mLastX = event.x
        mLastY = event.y
        return true
    }
}
