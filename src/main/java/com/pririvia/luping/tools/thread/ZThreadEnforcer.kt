/*
 * Contract for handing a Runnable to be run on the main thread, either as soon as possible or
 * after a delay in milliseconds.
 */
package com.pririvia.luping.tools.thread

/**
 * 线程执行者：保证任务在主线程执行
 */
interface ZThreadEnforcer {
    fun enforceMainThread(runnable: Runnable)
    fun enforceMainThreadDelay(runnable: Runnable, delayMs: Long)
}
