/*
 * A horizontal slider with one thumb that maps a touch x to a value in [minValue, maxValue].
 * Touches go through moveThumbTo, which stores the value in leftSeekBar.progress and notifies the
 * listener. onDraw maps the progress back to x on the same track, so trackStart and trackWidth
 * link input and drawing. The range and progress setters clamp the value, and changing the thumb
 * size requests a new layout because onMeasure takes the height from it.
 */
package com.pririvia.luping.ui.views.seekbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.max

/**
 * 横向单滑块进度条：拖动滑块在 [min, max] 内取值
 */
class RangeSeekBar(context: Context) : View(context) {

    /**
     * 滑块
     */
    inner class SeekBar {
        var progress: Float = 0f
        /**
         * Defaults to 20 dp converted to pixels, and the height starts equal to it.
         */
        internal var thumbWidth = (20 * resources.displayMetrics.density).toInt()
        internal var thumbHeight = thumbWidth
        internal var thumbDrawable: Drawable? = null

        fun setThumbDrawableId(id: Int) {
            thumbDrawable = ContextCompat.getDrawable(context, id)
            invalidate()
        }

        fun setThumbWidth(width: Int) {
            thumbWidth = width
            requestLayout()
        }

        fun setThumbHeight(height: Int) {
            thumbHeight = height
            requestLayout()
        }
    }

    val leftSeekBar = SeekBar()

    private var minValue = 0f
    private var maxValue = 100f
    private var listener: OnRangeChangedListener? = null
    private val progressHeight = 2 * resources.displayMetrics.density
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = progressHeight }
    private var progressColor = Color.BLUE
    private var progressDefaultColor = Color.LTGRAY

    fun setRange(min: Float, max: Float) {
        minValue = min
        maxValue = max
        // The kept progress is re-clamped into the new range without notifying the listener.
        leftSeekBar.progress = leftSeekBar.progress.coerceIn(min, max)
        invalidate()
    }

    fun setProgress(value: Float) {
        leftSeekBar.progress = value.coerceIn(minValue, maxValue)
        // Reports isFromUser as false and passes the single value as both the left and right
        // value.
        listener?.onRangeChanged(this, leftSeekBar.progress, leftSeekBar.progress, false)
        invalidate()
    }

    /**
     * 只支持单滑块模式（1）
     */
    fun setSeekBarMode(mode: Int) {
    }

    fun setProgressColor(color: Int) {
        progressColor = color
        invalidate()
    }

    fun setProgressDefaultColor(color: Int) {
        progressDefaultColor = color
        invalidate()
    }

    fun setOnRangeChangedListener(listener: OnRangeChangedListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is the taller of the thumb and the 2 dp track, plus vertical padding. The
        // width comes from the measure spec.
        val height = max(leftSeekBar.thumbHeight, progressHeight.toInt()) + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    /**
     * The track is inset by half a thumb at each end so the thumb stays inside the padding at
     * either extreme: with no padding, a width of 300 and a 20 px thumb, the track runs from 10 to
     * 290.
     */
    private val trackStart: Float
        get() = paddingLeft + leftSeekBar.thumbWidth / 2f
    private val trackWidth: Float
        get() = (width - paddingLeft - paddingRight - leftSeekBar.thumbWidth).toFloat()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops parent views from intercepting the rest of the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this, true)
                moveThumbTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveThumbTo(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onStopTrackingTouch(this, true)
        }
        // Always returns true, so the view consumes every gesture that reaches it.
        return true
    }

    private fun moveThumbTo(x: Float) {
        // With trackStart 10 and trackWidth 280, x 150 gives a fraction of 0.5 and, for a 0..100
        // range, a progress of 50. Touches past either end clamp to min or max, and a track with
        // no width gives min.
        val fraction = if (trackWidth > 0) ((x - trackStart) / trackWidth).coerceIn(0f, 1f) else 0f
        leftSeekBar.progress = minValue + fraction * (maxValue - minValue)
        listener?.onRangeChanged(this, leftSeekBar.progress, leftSeekBar.progress, true)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        val range = maxValue - minValue
        // A zero range would divide by zero, so the thumb is placed at the track start instead.
        val thumbX = trackStart + if (range > 0) (leftSeekBar.progress - minValue) / range * trackWidth else 0f
        // The full track is drawn first in the default color, then the part up to the thumb is
        // drawn over it in the progress color.
        progressPaint.color = progressDefaultColor
        canvas.drawLine(trackStart, centerY, trackStart + trackWidth, centerY, progressPaint)
        progressPaint.color = progressColor
        canvas.drawLine(trackStart, centerY, thumbX, centerY, progressPaint)
        leftSeekBar.thumbDrawable?.let {
            // The drawable's bounds are centred on the thumb position, using the thumb size rather
            // than the drawable's own size.
            val halfW = leftSeekBar.thumbWidth / 2
            val halfH = leftSeekBar.thumbHeight / 2
            it.setBounds((thumbX - halfW).toInt(), (centerY - halfH).toInt(), (thumbX + halfW).toInt(), (centerY + halfH).toInt())
            it.draw(canvas)
        }
    }
}
