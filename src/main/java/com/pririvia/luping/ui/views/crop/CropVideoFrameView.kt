/*
 * Draws a crop rectangle with dimmed surroundings and drag handles, and routes touch input into
 * it. initialize builds a CropWindow from the border and CropParam and registers this view as the
 * listener of its TouchEventDetector. onTouchEvent forwards raw events to that detector, which
 * calls back onTouchDown, onTouchMoved and onTouchUp. Those callbacks update the CropWindow, and a
 * move triggers invalidate so onDraw repaints from the window's current rectangle, outside regions
 * and corner-frame geometry. The CropWindow is the shared state, so initialize must be called
 * before the view is drawn or touched.
 */
package com.pririvia.luping.ui.views.crop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 裁剪视频帧视图
 */
class CropVideoFrameView : View, TouchEventDetector.TouchEventListener {
    /**
     * Stays null until initialize runs, and every draw and touch callback dereferences it with !!.
     */
    var mCropWindow: CropWindow? = null
    private var mCropParam: CropParam? = null


    private lateinit var mCropPainter: Paint
    private lateinit var mOutsidePainter: Paint
    private lateinit var mInnerContantPainter: Paint
    private lateinit var mFramePaint: Paint
    private val mTouchEventDetector = TouchEventDetector()

    constructor(context: Context) : super(context) {
        createPainter()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createPainter()
    }

    private fun createPainter() {

        mCropPainter = Paint()
        mCropPainter.isAntiAlias = true
        mCropPainter.style = Paint.Style.STROKE
        mCropPainter.strokeWidth = CROP_WINDOW_PAINTER_WIDTH
        mCropPainter.color = Color.parseColor("#2263FF")

        mOutsidePainter = Paint()
        mOutsidePainter.isAntiAlias = true
        mOutsidePainter.style = Paint.Style.FILL
        // Alpha 200 of 255 leaves the area outside the crop rectangle mostly dark.
        mOutsidePainter.setARGB(200, 0, 0, 0)
        mOutsidePainter.strokeWidth = OUTSIDE_WINDOW_PAINTER_WIDTH

        mInnerContantPainter = Paint()
        mInnerContantPainter.isAntiAlias = true
        mInnerContantPainter.style = Paint.Style.FILL
        // Alpha 0 makes the inside fill invisible until setColor supplies a color with its own
        // alpha.
        mInnerContantPainter.setARGB(0, 0x79, 0xFF, 1)

        // 初始化画笔
        mFramePaint = Paint()
        mFramePaint.isAntiAlias = true
        mFramePaint.style = Paint.Style.FILL
        mFramePaint.color = Color.parseColor("#2263FF")
    }

    /**
     * 设置绘制的颜色
     * @param outSideColor 框外的颜色
     * @param frameColor 边框的颜色
     * @param innerContentColor 框内的颜色
     */
    fun setColor(outSideColor: Int, frameColor: Int, innerContentColor: Int) {
        // These color ints carry their own alpha and replace the ARGB values set in createPainter.
        // Nothing is invalidated here, so the change shows on the next draw.
        mOutsidePainter.color = outSideColor
        mCropPainter.color = frameColor
        mInnerContantPainter.color = innerContentColor
    }

    fun initialize(border: RectF, param: CropParam) {
        mCropParam = param
        mCropWindow = CropWindow(border, param)
        mTouchEventDetector.setTouchEventListener(this)
        invalidate()
    }

    /*
     * 画出选择框外的区域
     */
    private fun drawOutsideCropArea(canvas: Canvas) {
        for (rect in mCropWindow!!.outWindowRects) {
            canvas.drawRect(rect!!, mOutsidePainter)
        }
    }

    private fun drawDragIcons(canvas: Canvas) {
        val info = mCropWindow!!.cornerFrame
        for (i in info.drawRects.indices) {
            val r = info.drawRects[i]
            canvas.drawRect(r, mFramePaint)
        }
        for (i in info.drawCircles.indices) {
            val p = info.drawCircles[i]
            canvas.drawCircle(p.x.toFloat(), p.y.toFloat(), info.drawRadius, mFramePaint)
        }
        for (i in info.drawCornerCircles.indices) {
            val p = info.drawCornerCircles[i]
            canvas.drawCircle(p.x.toFloat(), p.y.toFloat(), info.drawRadius, mFramePaint)
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // Order matters: the inner fill, then the border, then the dimmed outside regions, then
        // the handles last so they sit on top.
        canvas.drawRect(mCropWindow!!.windowRectF, mInnerContantPainter)
        canvas.drawRect(mCropWindow!!.windowRectF, mCropPainter)
        drawOutsideCropArea(canvas)
        drawDragIcons(canvas)
        canvas.restore()
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return mTouchEventDetector.onTouchEvent(event)
    }

    // 处理触摸事件
    override fun onTouchMoved(srcX: Float, srcY: Float, deltaX: Float, deltaY: Float) {
        // Only the deltas reach the window, and invalidate then repaints with the moved rectangle.
        mCropWindow!!.onTouchMoved(deltaX, deltaY)
        invalidate()
    }

    /**
     * Down and up change no drawn geometry here, so no redraw is requested.
     */
    override fun onTouchDown(x: Float, y: Float) {
        mCropWindow!!.onTouchDown(x, y)
    }

    override fun onTouchUp(x: Float, y: Float) {
        mCropWindow!!.onTouchUp()
    }

    fun destroy() {}

    companion object {
        private const val CROP_WINDOW_PAINTER_WIDTH = 4.0f //裁剪框边框的画笔宽度

        private const val OUTSIDE_WINDOW_PAINTER_WIDTH = 1.0f //裁剪框外区域的画笔宽度
        private const val DRAG_ICONS_RADIUS = 10.0f
    }
}
