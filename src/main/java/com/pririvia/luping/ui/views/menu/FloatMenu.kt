/*
 * A full-screen float window holding a row of square buttons beside the float ball. Tapping the
 * backdrop or any button asks the manager to close the menu. Items are added with addItem before
 * attachToWindow, which places the row from the manager's ball position and adds the window once;
 * isAdded stops it being added or removed twice. closeMenu detaches through the WindowManager
 * remembered at attach time.
 */
package com.pririvia.luping.ui.views.menu

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.pririvia.luping.tools.util.defaultFloatParams
import com.pririvia.luping.ui.adapter.iconAboveWord
import com.pririvia.luping.ui.adapter.onMyClick
import com.pririvia.luping.ui.views.FloatWindowManager
import org.jetbrains.anko.dip

/**
 * 悬浮球菜单：全屏透明窗口，菜单项排在悬浮球旁（朝屏幕内侧），点击空白处关闭
 */
@SuppressLint("ViewConstructor")
class FloatMenu(ctx: Context, private val manager: FloatWindowManager) : FrameLayout(ctx) {
    private val mLayoutParams = defaultFloatParams(ctx).apply {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
    }
    private val itemLayout = LinearLayout(ctx)
    private val itemSize = ctx.dip(44)
    private var windowManager: WindowManager? = null
    private var isAdded = false

    init {
        addView(itemLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // This listener belongs to the full-screen frame, so a tap anywhere outside the buttons
        // closes the menu.
        onMyClick { manager.closeMenu() }
    }

    fun addItem(item: QmMenuItem) {
        val button = TextView(context).apply {
            iconAboveWord(item.icon, item.label)
            textSize = 9f
            setBackgroundResource(item.backgroundRes)
            // A button runs its action first and only then closes the menu.
            onMyClick {
                item.action()
                manager.closeMenu()
            }
        }
        itemLayout.addView(button, LinearLayout.LayoutParams(itemSize, itemSize))
    }

    fun removeAllItemViews() {
        itemLayout.removeAllViews()
    }

    fun attachToWindow(wm: WindowManager) {
        windowManager = wm
        if (!isAdded) {
            // The row is placed only when the window is added, so the item count at that moment
            // fixes its width.
            placeItems()
            wm.addView(this, mLayoutParams)
            isAdded = true
        }
    }

    fun detachFromWindow(wm: WindowManager) {
        if (isAdded) {
            wm.removeView(this)
            isAdded = false
        }
    }

    fun closeMenu() {
        windowManager?.let { detachFromWindow(it) }
    }

    // 悬浮球在左半屏时菜单排在其右侧，否则排在左侧
    private fun placeItems() {
        val ballSize = manager.getBallSize()
        val rowWidth = itemLayout.childCount * itemSize
        // The ball's x is clamped into 0..screenWidth - ballSize before the side is chosen.
        val ballX = manager.floatballX.coerceIn(0, maxOf(0, manager.screenWidth - ballSize))
        val params = itemLayout.layoutParams as LayoutParams
        // For example, with a 1080 px screen and a 100 px ball at x 50, the ball centre is at 100,
        // which is below 540, so the row starts at 150. With the ball at x 900 and three 132 px
        // items, the row starts at 900 - 396 = 504.
        params.leftMargin = if (ballX + ballSize / 2 < manager.screenWidth / 2) ballX + ballSize else ballX - rowWidth
        // Centres the row vertically on the ball.
        params.topMargin = manager.floatballY + (ballSize - itemSize) / 2
        itemLayout.layoutParams = params
    }
}
