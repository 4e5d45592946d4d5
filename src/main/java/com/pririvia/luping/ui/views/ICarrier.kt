/*
 * Carrier callbacks: move steps as previous and current positions, a completion call, and posting
 * or removing Runnables.
 */
package com.pririvia.luping.ui.views

import android.content.Context

interface ICarrier {
    fun onMove(lastX: Int, lastY: Int, curX: Int, curY: Int)
    fun onDone()
    fun getContext(): Context
    fun postAction(runnable: Runnable): Boolean
    fun removeActionCallbacks(action: Runnable): Boolean
}
