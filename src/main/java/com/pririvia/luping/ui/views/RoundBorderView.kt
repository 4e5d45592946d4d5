/*
 * Draws one anti-aliased circle, a 4 px white ring by default. The color and style setters write
 * straight into the shared Paint and invalidate, so the circle redraws at once, and FILL turns it
 * into a solid disc.
 */
package com.pririvia.luping.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/**
 * 圆形边框（或实心圆）
 */
class RoundBorderView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    var color: Int
        get() = paint.color
        set(value) {
            paint.color = value
            invalidate()
        }

    var style: Paint.Style
        get() = paint.style
        set(value) {
            paint.style = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is pulled in by half the stroke width so the ring is not clipped at the view
        // edge: a 100 px view gives 50 - 2 = 48.
        val radius = min(width, height) / 2f - paint.strokeWidth / 2
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}
