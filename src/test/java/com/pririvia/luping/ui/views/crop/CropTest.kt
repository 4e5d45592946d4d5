/*
 * Tests the crop window's geometry directly, then the area overlay that submits it. CropWindow is
 * built on a 1000 by 1000 border with an optional aspect, and drag feeds it one down, one move by
 * a delta and one up, so each gesture is a single step. The asserts pin down in numbers how moves,
 * edge and corner drags, the minimum size and a kept aspect work out. The last test drives the
 * overlay with touch events and checks what reaches Dart.
 */
package com.pririvia.luping.ui.views.crop

import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.pririvia.luping.AppTestBase
import com.pririvia.luping.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CropTest : AppTestBase() {
    private val border = RectF(0f, 0f, 1000f, 1000f)

    /**
     * Both 0 leaves the shape free: in the first tests width and height change apart.
     */
    private fun window(aspectX: Int = 0, aspectY: Int = 0) =
        CropWindow(border, CropParam().apply { mAspectX = aspectX; mAspectY = aspectY })

    private fun drag(window: CropWindow, x: Float, y: Float, dx: Float, dy: Float) {
        window.onTouchDown(x, y)
        window.onTouchMoved(dx, dy)
        window.onTouchUp()
    }

    @Test
    fun insideTheWindowADragMovesItWithinTheBorder() {
        val window = window()
        // The window starts 100 in from each side of the border, 800 by 800.
        assertEquals(RectF(100f, 100f, 900f, 900f), window.windowRectF)
        drag(window, 500f, 500f, 300f, -40f)
        // Moved by (300, -40) the right edge would reach 1200, so the move stops at 1000 with the
        // size kept: left 200; vertically it fits, 100 - 40 = 60.
        assertEquals(RectF(200f, 60f, 1000f, 860f), window.windowRectF)
        val outside = window.outWindowRects.sumOf { (it.width() * it.height()).toDouble() }
        // The rects outside the window cover the rest of the border: 1,000,000 - 640,000 =
        // 360,000.
        assertEquals(1000.0 * 1000 - 800 * 800, outside, 0.1)
    }

    @Test
    fun cornersAndEdgesResizeWithinTheBorderAndAboveTheMinimum() {
        val window = window()
        // (105, 95) is close enough to grab the top-left corner; left 100 - 300 = -200 stops at
        // the border's 0, and top moves to 50.
        drag(window, 105f, 95f, -300f, -50f)
        assertEquals(RectF(0f, 50f, 900f, 900f), window.windowRectF)
        // The right edge pulled 2000 left stops at width 100, the minimum, so right = 0 + 100.
        drag(window, 900f, 500f, -2000f, 0f)
        assertEquals(RectF(0f, 50f, 100f, 900f), window.windowRectF)
    }

    @Test
    fun anAspectIsKept() {
        val window = window(16, 9)
        // 16:9 at full width is 800 by 450, centred: (1000 - 450) / 2 = 275.
        assertEquals(RectF(100f, 275f, 900f, 725f), window.windowRectF)
        drag(window, 900f, 500f, -160f, 0f)
        // Width 640 needs height 360 to keep 16:9.
        assertEquals(640f / 360f, window.windowRectF.width() / window.windowRectF.height(), 0.001f)
        // If left and top stayed, the window is now (100, 275, 740, 635), as 275 + 360 = 635, so
        // this grabs its bottom-right corner and pulls it far past the border.
        drag(window, 740f, 635f, 1000f, 1000f)
        assertTrue(border.contains(window.windowRectF))
        assertEquals(16f / 9f, window.windowRectF.width() / window.windowRectF.height(), 0.001f)

        // a low window moved to the top and narrowed as far as it goes, then its top edge dragged: no side under the minimum
        val small = window(16, 9)
        drag(small, 500f, 725f, 0f, -2000f)
        drag(small, 500f, 325f, 0f, -2000f)
        val r = small.windowRectF
        drag(small, r.right, r.centerY(), -2000f, 0f)
        drag(small, r.centerX(), r.top, 0f, 30f)
        // If 16:9 holds, a height of 100 needs a width of about 178, so the width cannot sink to
        // 100 by itself.
        assertTrue(r.toString(), r.height() >= 100f && r.width() >= 100f && border.contains(r))
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    }

    @Test
    fun overlaySubmitsTheWindowAndCloseSendsNothing() {
        call("record", "startSetupAreaRect")
        val overlay = activity.areaConfigLayout
        assertEquals(View.VISIBLE, overlay.visibility)
        val cropView = (overlay as ViewGroup).getChildAt(0) as CropVideoFrameView
        val rect = RectF(cropView.mCropWindow!!.windowRectF)
        touch(cropView, MotionEvent.ACTION_DOWN, rect.left, rect.top)
        touch(cropView, MotionEvent.ACTION_MOVE, rect.left + 30f, rect.top + 50f)
        touch(cropView, MotionEvent.ACTION_UP, rect.left + 30f, rect.top + 50f)
        overlay.findViewById<View>(R.id.btn_area_sumit)!!.performClick()
        // Moving the grabbed top-left corner by (30, 50) moves x and y by that much and shrinks w
        // and h by the same amounts.
        assertEquals(mapOf("x" to rect.left + 30.0, "y" to rect.top + 50.0, "w" to rect.width() - 30.0, "h" to rect.height() - 50.0),
            sentToDart("uploadAreaData").single())
        assertEquals(View.GONE, overlay.visibility)

        call("record", "startSetupAreaRect")
        overlay.findViewById<View>(R.id.btn_area_close)!!.performClick()
        assertEquals(View.GONE, overlay.visibility)
        // Close sends nothing: the count stays at the single upload from before.
        assertEquals(1, sentToDart("uploadAreaData").size)
    }
}
