/*
 * Maps a float-ball docking position to its Android Gravity flags.
 */
package com.pririvia.luping.ui.views

import android.view.Gravity

/**
 * 悬浮球初始停靠位置
 */
enum class ControlBallGravity(val gravity: Int) {
    LEFT_TOP(Gravity.LEFT or Gravity.TOP)
}
