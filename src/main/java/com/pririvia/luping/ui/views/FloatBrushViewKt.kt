package com.pririvia.luping.ui.views

import android.view.ViewManager

import com.pririvia.luping.ui.views.seekbar.RangeSeekBar

import org.jetbrains.anko.custom.ankoView

/**
 * Creates a RangeSeekBar, runs [init] on it and adds it to this view manager.
 */
public inline fun ViewManager.rangeSeekBar(init: RangeSeekBar.() -> Unit): RangeSeekBar {
    return ankoView({ RangeSeekBar(it) }, 0, init)
}
