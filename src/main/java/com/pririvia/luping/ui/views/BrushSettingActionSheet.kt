/*
 * Returns, instead of running, an Anko builder block that adds one color choice to a
 * _LinearLayout: a clickable relative layout holding three circles stacked on a shared center. The
 * caller applies the block inside its own linear layout, one call per color.
 */
package com.pririvia.luping.ui.views

import android.content.Context
import android.widget.RelativeLayout

import com.pririvia.luping.tools.w
import com.pririvia.luping.ui.adapter.onMyClick
import com.pririvia.luping.ui.views.drawboard.DrawBoardView

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.wrapContent

class BrushSettingActionSheet(private val ctx: Context, val drawBoardView: DrawBoardView){

    //颜色设定条目
    fun makeColorItemView(colorVal: Int): _LinearLayout.() -> Unit {
        return {
            // The layout weight of 1 gives each item an equal share of the row when several items
            // sit side by side.
            relativeLayout {
                onMyClick {  }
                // Later circles draw on top. Sizes shrink 30, 26, 22, so each leaves a band of
                // (30-26)/2 = 2 units of the one beneath visible around it. The core shows
                // colorVal.
                val outlineCircle = circleView(0x0079FF) {
                }.lparams(w(30, context), w(30, context)) { addRule(RelativeLayout.CENTER_IN_PARENT) }
                val middleCircle = circleView(0xFFFFFF) {
                }.lparams(w(26, context), w(26, context)) { addRule(RelativeLayout.CENTER_IN_PARENT) }
                val coreCircle = circleView(colorVal) {
                }.lparams(w(22, context), w(22, context)) { addRule(RelativeLayout.CENTER_IN_PARENT) }

            }.lparams(matchParent, wrapContent, 1f)

        }
    }

}
