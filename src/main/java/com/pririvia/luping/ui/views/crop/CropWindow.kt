/*
 * Holds the crop rectangle and turns drag gestures into moves or resizes of it. onTouchDown
 * decides from the touch point which edges are grabbed, or all four for a move. onTouchMoved then
 * applies each delta, and onTouchUp releases the grab, so the four drag flags are the state these
 * calls share and they must come in that order. windowRectF is changed in place, and
 * outWindowRects and cornerFrame rebuild their drawing geometry from it on every read.
 */
package com.pririvia.luping.ui.views.crop

import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.min

/**
 * 裁剪框：靠近角或边时按下拖动改变大小，框内按下拖动移动位置；
 * 裁剪框始终在边界内、不小于最小尺寸，设置了宽高比时保持比例
 */
class CropWindow(private val border: RectF, param: CropParam) {

    val windowRectF = RectF()

    // 宽/高，0 表示不限
    private val aspect: Float = if (param.mAspectX > 0 && param.mAspectY > 0) {
        // For example, mAspectX 16 and mAspectY 9 give about 1.78; if either is not positive,
        // whRate is used instead.
        param.mAspectX.toFloat() / param.mAspectY
    } else {
        param.whRate
    }

    // 最小宽高：设置了宽高比时按比例放大较长的一边，两边都不小于 MIN_SIZE
    private val minWidth = if (aspect > 1) MIN_SIZE * aspect else MIN_SIZE
    /**
     * Aspect 0.5 gives minHeight 200 with minWidth 100, while aspect 2 gives minWidth 200 and
     * minHeight 100. Aspect 0 leaves both at 100.
     */
    private val minHeight = if (aspect > 0 && aspect < 1) MIN_SIZE / aspect else MIN_SIZE

    // 按下时抓住的边：左上右下，全部为 true 时表示移动
    private var dragLeft = false
    private var dragTop = false
    private var dragRight = false
    private var dragBottom = false

    init {
        // The window starts at 80% of the border, centred. With an aspect, the side that is too
        // long for the ratio is cut: a 1000x500 border with aspect 1 gives 800x400, and since
        // 800/400 > 1 the width becomes 400.
        var w = border.width() * 0.8f
        var h = border.height() * 0.8f
        if (aspect > 0) {
            if (w / h > aspect) w = h * aspect else h = w / aspect
        }
        windowRectF.set(border.centerX() - w / 2, border.centerY() - h / 2, border.centerX() + w / 2, border.centerY() + h / 2)
    }

    /**
     * 边界内、裁剪框外的四块区域
     */
    val outWindowRects: List<RectF>
        get() = listOf(
            RectF(border.left, border.top, border.right, windowRectF.top),
            RectF(border.left, windowRectF.bottom, border.right, border.bottom),
            RectF(border.left, windowRectF.top, windowRectF.left, windowRectF.bottom),
            RectF(windowRectF.right, windowRectF.top, border.right, windowRectF.bottom)
        )

    /**
     * 四角的折线标记、四边中点的圆、四角的圆
     */
    val cornerFrame: CropCornerFrameInfo
        get() {
            val r = windowRectF
            val rects = ArrayList<Rect>()
            // Each corner gets two thin rectangles, one CORNER_LENGTH long along x and one along
            // y, both CORNER_WIDTH thick and pointing into the window, for eight in all.
            for (x in floatArrayOf(r.left, r.right)) {
                for (y in floatArrayOf(r.top, r.bottom)) {
                    val dirX = if (x == r.left) 1 else -1
                    val dirY = if (y == r.top) 1 else -1
                    // A negative direction makes the second point smaller than the first, so
                    // sortedRect orders the coordinates before building the Rect.
                    rects.add(sortedRect(x, y, x + dirX * CORNER_LENGTH, y + dirY * CORNER_WIDTH))
                    rects.add(sortedRect(x, y, x + dirX * CORNER_WIDTH, y + dirY * CORNER_LENGTH))
                }
            }
            val circles = arrayOf(
                Point(r.centerX().toInt(), r.top.toInt()), Point(r.centerX().toInt(), r.bottom.toInt()),
                Point(r.left.toInt(), r.centerY().toInt()), Point(r.right.toInt(), r.centerY().toInt())
            )
            val cornerCircles = arrayOf(
                Point(r.left.toInt(), r.top.toInt()), Point(r.right.toInt(), r.top.toInt()),
                Point(r.left.toInt(), r.bottom.toInt()), Point(r.right.toInt(), r.bottom.toInt())
            )
            return CropCornerFrameInfo(rects.toTypedArray(), circles, cornerCircles, CIRCLE_RADIUS)
        }

    fun onTouchDown(x: Float, y: Float) {
        val r = windowRectF
        // A touch counts as on an edge when it is within TOUCH_SLOP of that edge and inside the
        // slop-widened span of the crossing edges. Left wins over right, and top over bottom, when
        // both are in reach; a left plus top match resizes from the corner.
        val inY = y > r.top - TOUCH_SLOP && y < r.bottom + TOUCH_SLOP
        val inX = x > r.left - TOUCH_SLOP && x < r.right + TOUCH_SLOP
        dragLeft = inY && abs(x - r.left) < TOUCH_SLOP
        dragRight = inY && !dragLeft && abs(x - r.right) < TOUCH_SLOP
        dragTop = inX && abs(y - r.top) < TOUCH_SLOP
        dragBottom = inX && !dragTop && abs(y - r.bottom) < TOUCH_SLOP
        // A touch inside the window but away from its edges sets all four flags, which
        // onTouchMoved reads as a move. A touch outside leaves all four false, so later moves
        // change nothing.
        if (!dragLeft && !dragRight && !dragTop && !dragBottom && r.contains(x, y)) {
            dragLeft = true
            dragTop = true
            dragRight = true
            dragBottom = true
        }
    }

    fun onTouchMoved(dx: Float, dy: Float) {
        val r = windowRectF
        if (dragLeft && dragTop && dragRight && dragBottom) {
            // The offset is clamped so the window stays inside the border: if the left edge is 10
            // px from border.left, a dx of -30 becomes -10.
            val offsetX = dx.coerceIn(border.left - r.left, border.right - r.right)
            val offsetY = dy.coerceIn(border.top - r.top, border.bottom - r.bottom)
            r.offset(offsetX, offsetY)
            return
        }
        // Each grabbed edge follows the delta but stops at the border, and at the minimum size
        // measured from the opposite edge.
        if (dragLeft) r.left = (r.left + dx).coerceIn(border.left, r.right - minWidth)
        if (dragRight) r.right = (r.right + dx).coerceIn(r.left + minWidth, border.right)
        if (dragTop) r.top = (r.top + dy).coerceIn(border.top, r.bottom - minHeight)
        if (dragBottom) r.bottom = (r.bottom + dy).coerceIn(r.top + minHeight, border.bottom)
        if (aspect > 0 && (dragLeft || dragRight || dragTop || dragBottom)) {
            keepAspect()
        }
    }

    fun onTouchUp() {
        dragLeft = false
        dragTop = false
        dragRight = false
        dragBottom = false
    }

    // 以未拖动的一边为基准，按比例修正高度（只拖上下边时修正宽度），超出边界时一起缩小
    private fun keepAspect() {
        val r = windowRectF
        var w = r.width()
        var h = r.height()
        // When a left or right edge was dragged, the new width sets the height; otherwise the new
        // height sets the width. With aspect 2, a width dragged to 400 asks for height 200.
        if (dragLeft || dragRight) h = w / aspect else w = h * aspect
        // The limit is the room on the dragged side. When neither side edge moves, the width grows
        // around the centre, so the limit is twice the nearer border gap.
        val maxW = if (dragLeft) r.right - border.left else if (dragRight) border.right - r.left else min(r.centerX() - border.left, border.right - r.centerX()) * 2
        val maxH = if (dragTop) r.bottom - border.top else if (dragBottom) border.bottom - r.top else min(r.centerY() - border.top, border.bottom - r.centerY()) * 2
        // One scale shrinks both sides together so the ratio holds: a needed height of 600 against
        // maxH 300 gives scale 0.5. The scale is capped at 1, so this never enlarges the window.
        val scale = min(1f, min(maxW / w, maxH / h))
        w *= scale
        h *= scale
        // The dragged edge moves while the opposite edge stays anchored. An axis with no dragged
        // edge is resized evenly about its centre by inset, and a negative inset grows it.
        when {
            dragLeft -> r.left = r.right - w
            dragRight -> r.right = r.left + w
            else -> r.inset((r.width() - w) / 2, 0f)
        }
        when {
            dragTop -> r.top = r.bottom - h
            dragBottom -> r.bottom = r.top + h
            else -> r.inset(0f, (r.height() - h) / 2)
        }
    }

    private fun sortedRect(x1: Float, y1: Float, x2: Float, y2: Float): Rect =
        Rect(min(x1, x2).toInt(), min(y1, y2).toInt(), maxOf(x1, x2).toInt(), maxOf(y1, y2).toInt())

    companion object {
        // These sizes are in the same coordinate units as border and the touch points, with no
        // density scaling applied here.
        private const val TOUCH_SLOP = 40f
        private const val MIN_SIZE = 100f
        private const val CORNER_LENGTH = 40f
        private const val CORNER_WIDTH = 8f
        private const val CIRCLE_RADIUS = 10f
    }
}
