/*
 * Builds one tappable color swatch inside a horizontal linear layout, as three centered circles: a
 * blue ring, a white ring and a dot of colorVal. Each swatch adds its two rings to
 * floatBrushView.colorsChooseViews. A tap on any swatch shows the rings only on the matching
 * swatches, then sets the brush and board paint color.
 */
package com.pririvia.luping.ui.views

import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout

import com.pririvia.luping.tools.w
import com.pririvia.luping.ui.adapter.onMyClick

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

internal class FloatBrushViewMakeColorItemViewClosure(private val colorVal: Int, private val floatBrushView: FloatBrushView) : (_LinearLayout) -> Unit {
    override fun invoke(layout: _LinearLayout) {
        with(layout) {
            relativeLayout {
                onMyClick {
                    // The list is read at tap time, so swatches built after this one are included;
                    // swatches with the same color are all highlighted.
                    for (colorView in floatBrushView.colorsChooseViews) {
                        if (colorView.color == colorVal) {
                            colorView.innerRing.visibility = View.VISIBLE
                            colorView.outerRing.visibility = View.VISIBLE
                        } else {
                            colorView.innerRing.visibility = View.INVISIBLE
                            colorView.outerRing.visibility = View.INVISIBLE
                        }
                    }

                    // drawColor is set first, and the board's paintColor is copied from it.
                    floatBrushView.drawColor = colorVal
                    floatBrushView.drawBoardView.paintColor = floatBrushView.drawColor
                }
                //大圆环
                val outerRing = circleView(Color.parseColor("#0079FF")) {
                    visibility = if (colorVal == floatBrushView.drawBoardView.paintColor) View.VISIBLE else View.INVISIBLE
                }.lparams(w(30, context), w(30, context)) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                val innerRing = circleView(Color.parseColor("#ffffff")) {
                    visibility = if (colorVal == floatBrushView.drawBoardView.paintColor) View.VISIBLE else View.INVISIBLE
                }.lparams(w(25, context), w(25, context)) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                //中间点
                circleView(colorVal) {}.lparams(w(22, context), w(22, context)) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                // The rings are registered here, so later taps can toggle this swatch's selection.
                floatBrushView.colorsChooseViews.add(BrushColorSelectViews(colorVal, innerRing, outerRing))
            }.lparams(matchParent, w(30, context), 1.0f)
        }
    }
}
