/*
 * Clips a TextureView to a circle by rebuilding its outline, with radius half the shorter side, on
 * every size change.
 */
package com.pririvia.luping.ui.views

import android.content.Context
import android.view.TextureView
import kotlin.math.min

/**
 * 裁成圆形的 TextureView
 */
class RoundTextureView(context: Context) : TextureView(context) {
    init {
        clipToOutline = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        outlineProvider = TextureVideoViewOutlineProvider(min(w, h) / 2f)
    }
}
