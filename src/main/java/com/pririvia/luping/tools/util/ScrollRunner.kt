/*
 * Moves by dx, dy in duration / 16 steps, each one posted through the carrier. Every step eases
 * its fraction with a decelerating curve and reports the move from the previous point to the new
 * one. The reported moves therefore add up exactly to dx, dy, and onDone follows the last step.
 */
package com.pririvia.luping.tools.util

import android.view.animation.DecelerateInterpolator
import com.pririvia.luping.ui.views.ICarrier
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 平滑移动：每一帧通过 carrier.postAction 执行一步，并以 onMove 报告位移，结束时 onDone
 */
class ScrollRunner(private val carrier: ICarrier) : Runnable {
    private val interpolator = DecelerateInterpolator()
    private var dx = 0
    private var dy = 0
    private var steps = 1
    private var step = 0
    private var lastX = 0
    private var lastY = 0

    /**
     * True from start() until the final step calls onDone.
     */
    var isRunning: Boolean = false
        private set

    fun start(dx: Int, dy: Int, duration: Int) {
        // Cancels a run in progress so that only one chain of steps is queued.
        carrier.removeActionCallbacks(this)
        this.dx = dx
        this.dy = dy
        // Always at least one step: duration 100 gives 6 steps, and duration 0 gives 1 step, which
        // jumps straight to the end.
        steps = max(1, duration / FRAME_MS)
        step = 0
        lastX = 0
        lastY = 0
        isRunning = true
        carrier.postAction(this)
    }

    override fun run() {
        step++
        val fraction = interpolator.getInterpolation(step / steps.toFloat())
        // On the last step the fraction is 1, so the final position is exactly dx, dy.
        val curX = (dx * fraction).roundToInt()
        val curY = (dy * fraction).roundToInt()
        carrier.onMove(lastX, lastY, curX, curY)
        lastX = curX
        lastY = curY
        if (step < steps) {
            carrier.postAction(this)
        } else {
            isRunning = false
            carrier.onDone()
        }
    }

    companion object {
        private const val FRAME_MS = 16
    }
}
