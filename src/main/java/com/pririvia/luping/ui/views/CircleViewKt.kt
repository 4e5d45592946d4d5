package com.pririvia.luping.ui.views

import android.content.Context
import android.view.ViewManager

import org.jetbrains.anko.internals.AnkoInternals

// Theme applied when wrapping the context of circle views
var nonTheme = 0

public inline fun ViewManager.circleView(color: Int, init: CircleView.() -> Unit): CircleView {
    val context: Context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), nonTheme)
    val view = CircleView(context, color)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
