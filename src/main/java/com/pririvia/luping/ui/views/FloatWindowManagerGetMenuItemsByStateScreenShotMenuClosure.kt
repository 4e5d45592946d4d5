/*
 * Screenshot menu action that forwards to onScreenShot on the manager's listener and does nothing
 * when no listener is set.
 */
package com.pririvia.luping.ui.views

/**
 * 截屏
 */
internal class FloatWindowManagerGetMenuItemsByStateScreenShotMenuClosure( private val manager: FloatWindowManager) : () -> Unit {

    override fun invoke() {
        manager.mActionListener?.onScreenShot()
    }
}
