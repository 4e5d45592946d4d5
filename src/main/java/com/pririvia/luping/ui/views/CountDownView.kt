/*
 * A square floating overlay that shows a large countdown number over a background image. The
 * caller adds it to and removes it from a WindowManager. The size value sets both the window width
 * and height, and mgr supplies the screen size used to center it. The isAdded flag makes attach
 * and detach safe to call twice: a repeat is ignored rather than adding the view again or removing
 * a view that is not attached.
 */
package com.pririvia.luping.ui.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import com.pririvia.luping.R
import com.pririvia.luping.tools.util.defaultFloatParams

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class CountDownView(ctx: Context, private val size: Int, private val mgr: FloatWindowManager): _FrameLayout(ctx) {
    private var isAdded = false
    /**
     * The same params object is reused for every attach, so x and y are recomputed each time.
     */
    private var lparams: WindowManager.LayoutParams = defaultFloatParams(ctx)
    private val tvCount: TextView
    init {

        lparams.width = size
        lparams.height = size
        imageView {
            imageResource = R.drawable.bg_record_count
        }.lparams(matchParent, matchParent)
        tvCount = textView {
            textSize = 100f
            textColor = Color.BLACK
        }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER }
    }
    // Places the view in the middle of the screen
    fun attachToWindow(manager: WindowManager){
        if (!isAdded){
            // Subtract half the size so the view's center lands at the screen center, e.g. width
            // 1080 and size 300 give x = 540 - 150 = 390.
            lparams.x = mgr.screenWidth / 2 - size / 2
            lparams.y = mgr.screenHeight / 2 - size / 2
            manager.addView(this, lparams)
            isAdded = true
        }
    }
    /**
     * Calling this before attachToWindow does nothing.
     */
    fun detachFromWindow(manager: WindowManager){
        if (isAdded){
            manager.removeView(this)
            isAdded = false
        }
    }
    /**
     * The initial value does not pass through the setter, so tvCount is only updated on the first
     * assignment.
     */
    var text: String = ""
        set(value) {
            field = value
            tvCount.text = field
        }
}
