/*
 * Gives a view a rounded-rectangle outline covering its whole bounds, using the fixed corner
 * radius passed in.
 */
package com.pririvia.luping.ui.views

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * 圆角轮廓
 */
class TextureVideoViewOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
