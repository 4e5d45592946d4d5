/*
 * Draws a filled, anti-aliased circle centred in the view. The builder below creates one inside
 * any ViewManager, runs its init block and only then adds it to the parent.
 */
package com.pririvia.luping.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewManager

import org.jetbrains.anko.internals.AnkoInternals

import kotlin.math.min

/**
 * 实心圆
 */
@SuppressLint("ViewConstructor")
class CircleView(context: Context, val color: Int) : View(context) {
    /**
     * Inside apply, color refers to the Paint's own field, so the constructor's color has to be
     * named through this@CircleView.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@CircleView.color }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is half the shorter side, so a 100x60 view gets a circle of radius 30 that
        // touches the top and bottom edges.
        canvas.drawCircle(width / 2f, height / 2f, min(width, height) / 2f, paint)
    }
}

// Theme applied when wrapping the context of circle views
var nonTheme = 0

public inline fun ViewManager.circleView(color: Int, init: CircleView.() -> Unit): CircleView {
    val context: Context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), nonTheme)
    val view = CircleView(context, color)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
