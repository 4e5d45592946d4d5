/*
 * A Runnable around onRun that a View holds at most once. postDelaySelf removes any pending copy
 * before posting again, and removeSelf cancels it.
 */
package com.pririvia.luping.tools.util

import android.view.View

/**
 * 只会排队一次的任务：再次 post 时取代尚未执行的那次
 */
abstract class OnceRunnable : Runnable {
    abstract fun onRun()

    override fun run() = onRun()

    fun postDelaySelf(view: View, delayMs: Long) {
        view.removeCallbacks(this)
        view.postDelayed(this, delayMs)
    }

    fun removeSelf(view: View) {
        view.removeCallbacks(this)
    }
}
