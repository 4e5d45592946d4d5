/*
 * tests the drawing board on its own, the brush window opened from the floating menu, and the
 * pen-size seek bar. Touches go in through touch() and stroke(), and drawnColors() reads back what
 * a board paints, so undo, disable and clear are checked by the number and colours of strokes. The
 * menu test walks windows(), the views the service added to its window manager, to find the ball,
 * the menu and the brush in turn.
 */
package com.pririvia.luping.ui.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.pririvia.luping.AppTestBase
import com.pririvia.luping.R
import com.pririvia.luping.host.Device
import com.pririvia.luping.ui.views.drawboard.DrawBoardView
import com.pririvia.luping.ui.views.menu.FloatMenu
import com.pririvia.luping.ui.views.seekbar.OnRangeChangedListener
import com.pririvia.luping.ui.views.seekbar.RangeSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

class BrushTest : AppTestBase() {

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    /**
     * down time and event time are both now and meta state is 0, with a single pointer at (x, y)
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /**
     * each stroke goes down at y 100, moves to (toX, 150) and lifts there, so one stroke makes one
     * path
     */
    private fun stroke(board: View, fromX: Float, toX: Float) {
        touch(board, MotionEvent.ACTION_DOWN, fromX, 100f)
        touch(board, MotionEvent.ACTION_MOVE, toX, 150f)
        touch(board, MotionEvent.ACTION_UP, toX, 150f)
    }

    /** colours of the strokes the board draws */
    private fun drawnColors(board: DrawBoardView): List<Int> {
        // the board is drawn onto a 400x400 bitmap, and the shadow canvas lists each path drawn
        // with its paint, in order
        val canvas = Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        board.draw(canvas)
        val shadow = shadowOf(canvas)
        return (0 until shadow.pathPaintHistoryCount).map { shadow.getDrawnPathPaint(it).color }
    }

    @Test
    fun boardDrawsStrokesAndUndoesAndClearsThem() {
        val board = DrawBoardView(activity).apply { layout(0, 0, 400, 400) }
        // each stroke keeps the colour set before it was drawn, so the two strokes read back as
        // blue then green
        board.paintColor = Color.BLUE
        stroke(board, 10f, 60f)
        board.paintColor = Color.GREEN
        stroke(board, 100f, 160f)
        assertEquals(listOf(Color.BLUE, Color.GREEN), drawnColors(board))
        board.undo()
        assertEquals(listOf(Color.BLUE), drawnColors(board))
        // with drawing turned off the stroke adds nothing; clear then removes the one that is left
        board.setDrawEnabled(false)
        stroke(board, 200f, 260f)
        assertEquals(1, drawnColors(board).size)
        board.clear()
        assertTrue(drawnColors(board).isEmpty())
    }

    @Test
    fun brushFromTheMenuTakesTheChosenColourAndSize() {
        // the float window is enabled and recording reported as started, so the control ball is
        // shown; a tap on it opens the menu
        call("record", "setWindowFloatStatus", true)
        service.mFloatWindowManager.onRecordStart()
        val ball = windows().filterIsInstance<FloatControlBallView>().single()
        touch(ball, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(ball, MotionEvent.ACTION_UP, 5f, 5f)
        val items = windows().filterIsInstance<FloatMenu>().single().getChildAt(0) as ViewGroup
        (0 until items.childCount).map { items.getChildAt(it) as TextView }
            .single { shadowOf(it.compoundDrawables[1]).createdFromResId == R.drawable.float_brush_nor_icon }.performClick()
        Device.settle()
        val brush = windows().filterIsInstance<FloatBrushView>().single()

        // the pen opens the sheet; a colour marks itself and becomes the stroke colour
        touch(brush.optLayoutView, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(brush.optLayoutView, MotionEvent.ACTION_UP, 5f, 5f)
        Device.settle()
        assertEquals(View.VISIBLE, brush.sheetLayout.visibility)
        val blue = brush.colorsChooseViews.single { it.color == Color.parseColor("#009CF6") }
        (blue.innerRing.parent as View).performClick()
        assertEquals(View.VISIBLE, blue.innerRing.visibility)
        assertTrue(brush.colorsChooseViews.filter { it !== blue }.all { it.innerRing.visibility == View.INVISIBLE })

        // dragging the size bar to its end sets the widest pen
        val bar = brush.rangeSeekBar
        assertTrue(bar.width > 0)
        // a touch at the bar's full width moves the thumb to the top of its range, 24
        touch(bar, MotionEvent.ACTION_DOWN, bar.width.toFloat(), 5f)
        touch(bar, MotionEvent.ACTION_UP, bar.width.toFloat(), 5f)
        assertEquals(24f, brush.drawBoardView.lineStrokeWidth)
        assertEquals("24", brush.penSizeView.text)

        brush.setupSettingDialogShow(false)
        stroke(brush.drawBoardView, 10f, 60f)
        stroke(brush.drawBoardView, 100f, 160f)
        assertEquals(listOf(Color.parseColor("#009CF6"), Color.parseColor("#009CF6")), drawnColors(brush.drawBoardView))

        // the bar's second button undoes, the close button hides the brush and clears it
        val undoX = brush.penImageView.width + 5f
        touch(brush.optLayoutView, MotionEvent.ACTION_DOWN, undoX, 5f)
        touch(brush.optLayoutView, MotionEvent.ACTION_UP, undoX, 5f)
        assertEquals(1, drawnColors(brush.drawBoardView).size)
        brush.closeImageView.performClick()
        assertTrue(windows().none { it is FloatBrushView })
        // the board was cleared, not only hidden
        assertTrue(drawnColors(brush.drawBoardView).isEmpty())
    }

    @Test
    fun seekBarValueFollowsTheDragWithinItsRange() {
        val values = mutableListOf<Float>()
        val bar = RangeSeekBar(activity).apply {
            setRange(1f, 24f)
            setOnRangeChangedListener(object : OnRangeChangedListener {
                override fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                    // only changes from the user are kept
                    if (isFromUser) values.add(leftValue)
                }

                override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {}
                override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {}
            })
            layout(0, 0, 460, 40)
        }
        // the track runs between the thumb's half widths (20 dp thumb)
        val trackStart = 20 * activity.resources.displayMetrics.density / 2
        // range 1..24 on a 460 px bar whose track is inset by half the 20 dp thumb at each end, so
        // 230 is the track's middle at any density and gives 1 + 23 / 2 = 12.5; 2000 and -50 lie
        // past the ends and clamp to 24 and 1
        touch(bar, MotionEvent.ACTION_DOWN, trackStart, 10f)
        touch(bar, MotionEvent.ACTION_MOVE, 230f, 10f)
        touch(bar, MotionEvent.ACTION_MOVE, 2000f, 10f)
        touch(bar, MotionEvent.ACTION_MOVE, -50f, 10f)
        touch(bar, MotionEvent.ACTION_UP, -50f, 10f)
        assertEquals(listOf(1f, 12.5f, 24f, 1f), values)
        // the left thumb ends at 1 after the drag back past the start
        assertEquals(1f, bar.leftSeekBar.progress)
    }
}
