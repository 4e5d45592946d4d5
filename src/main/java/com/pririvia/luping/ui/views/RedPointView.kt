/*
 * Blinking 6 dp red dot. Once attached, it toggles its visibility every 1000 ms by reposting its
 * own runnable; detaching removes the pending post, which stops the blinking.
 */
package com.pririvia.luping.ui.views

import android.content.Context
import android.os.Handler
import android.view.View

import com.pririvia.luping.R

import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView

class RedPointView(ctx:Context):_FrameLayout(ctx){
    private val pointView : View = imageView {
        setImageResource(R.drawable.bg_red_point)
    }
    /**
     * Bound to the looper of the thread that creates the view.
     */
    private val mHandler = Handler()

    init {
        pointView.layoutParams = LayoutParams(
            context.dip(6),
            context.dip(6))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mHandler.postDelayed(runnable,1000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mHandler.removeCallbacks(runnable)
    }

    /**
     * Reposts itself after each toggle, so the single post from onAttachedToWindow keeps the
     * one-second on/off cycle going.
     */
    val runnable = object : Runnable {
        override fun run() {
            if (pointView.visibility == View.VISIBLE) {
                pointView.visibility = View.GONE
            } else {
                pointView.visibility = View.VISIBLE
            }
            mHandler.postDelayed(this, 1000)
        }
    }

}
