package com.pririvia.luping.ui.views

import android.view.View

/**
 * 画笔颜色选项：颜色及选中时显示的两个圆环
 */
class BrushColorSelectViews(val color: Int, val innerRing: View, val outerRing: View)
