/*
 * Single callback that reports a new screen rotation value as an Int.
 */
package com.pririvia.luping.ui.views

/**
 * 监听屏幕旋转的变化
 */
interface IRotationWatcher {
    fun onRotationChanged(rotation: Int)
}
