/*
 * Geometry for the crop handles: rectangles and circles, all drawn with one shared radius.
 */
package com.pririvia.luping.ui.views.crop

import android.graphics.Point
import android.graphics.Rect

data class CropCornerFrameInfo(
    val drawRects: Array<Rect>,
    val drawCircles: Array<Point>,
    val drawCornerCircles: Array<Point>,
    val drawRadius: Float
)
