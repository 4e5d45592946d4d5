/*
 * Small layout helpers built on PixelAdapter's design-to-screen scaling. They cover click
 * shortcuts, icon-above-label text buttons, layout params with an init step, and equal margins in
 * scaled pixels.
 */
package com.pririvia.luping.ui.adapter

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.pririvia.luping.tools.resDrawable
import kotlin.math.roundToInt

/**
 * 设计稿（375 x 667）尺寸按屏幕宽高等比换算为像素
 */
object PixelAdapter {
    private const val DESIGN_WIDTH = 375f
    private const val DESIGN_HEIGHT = 667f

    /**
     * Scales by the screen width taken from the system display metrics: on a 1080 px wide screen,
     * 100 gives 100 * 1080 / 375 = 288.
     */
    fun trueWidth(size: Int, metrics: DisplayMetrics = Resources.getSystem().displayMetrics): Int =
        (size * metrics.widthPixels / DESIGN_WIDTH).roundToInt()

    /**
     * Uses the height ratio, so on screens not shaped like the design a vertical size scales
     * differently from a horizontal one.
     */
    fun trueHeight(size: Int, metrics: DisplayMetrics = Resources.getSystem().displayMetrics): Int =
        (size * metrics.heightPixels / DESIGN_HEIGHT).roundToInt()
}

fun View.onMyClick(action: () -> Unit) = setOnClickListener { action() }

/** 按钮：图标在上，白字在下 */
fun TextView.iconAboveWord(icon: Drawable?, word: String) {
    text = word
    setTextColor(Color.WHITE)
    gravity = Gravity.CENTER
    setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)
}

fun TextView.iconAboveWord(icon: Int, word: String) = iconAboveWord(context.resDrawable(icon), word)

/**
 * The init lambda runs on the new params before they are returned.
 */
fun relativeLP(
    width: Int, height: Int,
    init: (RelativeLayout.LayoutParams) -> Unit = UiAdapterRelativeLPClosure
): RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(width, height).also(init)

fun viewGroupLP(
    width: Int, height: Int,
    init: (ViewGroup.LayoutParams) -> Unit = UiAdapterViewGroupLPClosure
): ViewGroup.LayoutParams = ViewGroup.LayoutParams(width, height).also(init)

/**
 * The left margin is scaled by screen width and then copied to the right, so both sides stay
 * equal.
 */
fun ViewGroup.MarginLayoutParams.setPixelHorizontalMargin(margin: Int) {
    leftMargin = PixelAdapter.trueWidth(margin)
    rightMargin = leftMargin
}

/**
 * The top margin is scaled by screen height and then copied to the bottom.
 */
fun ViewGroup.MarginLayoutParams.setPixelVerticalMargin(margin: Int) {
    topMargin = PixelAdapter.trueHeight(margin)
    bottomMargin = topMargin
}
