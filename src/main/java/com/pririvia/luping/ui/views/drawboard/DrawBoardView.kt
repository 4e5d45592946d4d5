/*
 * Records finger strokes as Path/Paint pairs and redraws every pair in onDraw. A down creates a
 * pair from the current paintColor and lineStrokeWidth. Moves extend it through currentPath, and
 * up or cancel ends it. undo removes the newest pair and clear removes them all, and both reset
 * currentPath.
 */
package com.pririvia.luping.ui.views.drawboard

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

/**
 * 透明画板：手指画线，可撤销最后一笔或清空
 */
class DrawBoardView(context: Context) : View(context) {
    var paintColor: Int = Color.RED
    var lineStrokeWidth: Float = 10f

    private var drawEnabled = true
    private val strokes = ArrayList<Pair<Path, Paint>>()
    private var currentPath: Path? = null

    fun setDrawEnabled(enabled: Boolean) {
        drawEnabled = enabled
    }

    fun undo() {
        if (strokes.isNotEmpty()) {
            strokes.removeAt(strokes.size - 1)
            // Dropping currentPath means that if undo runs mid-stroke, later moves are not added
            // to the removed path.
            currentPath = null
            invalidate()
        }
    }

    fun clear() {
        strokes.clear()
        currentPath = null
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the gesture unconsumed, so nothing is drawn while drawing is
        // disabled.
        if (!drawEnabled) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val path = Path().apply { moveTo(event.x, event.y) }
                // Each stroke gets its own Paint, so changing paintColor or lineStrokeWidth only
                // affects strokes started afterwards.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = paintColor
                    strokeWidth = lineStrokeWidth
                    style = Paint.Style.STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                }
                strokes.add(path to paint)
                currentPath = path
            }
            MotionEvent.ACTION_MOVE -> currentPath?.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> currentPath = null
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for ((path, paint) in strokes) {
            canvas.drawPath(path, paint)
        }
    }
}
