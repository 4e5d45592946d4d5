package com.pririvia.luping.ui.views.menu

import android.graphics.drawable.Drawable

/**
 * 悬浮菜单的一项
 */
class QmMenuItem(val icon: Drawable, val label: String, val backgroundRes: Int, val action: () -> Unit)
