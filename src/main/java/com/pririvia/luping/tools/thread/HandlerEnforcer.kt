/*
 * Runs tasks on the main looper through a Handler. enforceMainThread runs a task at once when the
 * caller is already on that looper and posts it otherwise. The delayed variant posts every time.
 */
package com.pririvia.luping.tools.thread

import android.os.Handler
import android.os.Looper

/**
 * 通过主线程 Handler 执行任务
 */
class HandlerEnforcer private constructor(private val handler: Handler) : ZThreadEnforcer {

    override fun enforceMainThread(runnable: Runnable) {
        if (Looper.myLooper() == handler.looper) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    override fun enforceMainThreadDelay(runnable: Runnable, delayMs: Long) {
        handler.postDelayed(runnable, delayMs)
    }

    companion object {
        fun newInstance(): HandlerEnforcer = HandlerEnforcer(Handler(Looper.getMainLooper()))
    }
}
