/*
 * Checks the floating control ball and its menu, the overlay-permission dialog and the countdown
 * window, through the record channel and the float window manager. Windows are read from the
 * window manager's shadow, and touches go straight to a window's view; tap settles the main thread
 * after the up event, so whatever the tap posts has run before the next assert. openMenu taps the
 * ball and returns each menu item's icon resource id in order, so each test states the menu for
 * one recorder state as a list of icons.
 */
package com.pririvia.luping.ui.views

import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.pririvia.luping.AppTestBase
import com.pririvia.luping.R
import com.pririvia.luping.host.Device
import com.pririvia.luping.ui.views.menu.FloatMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class FloatWindowTest : AppTestBase() {
    private val floatManager get() = service.mFloatWindowManager

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    private fun ball() = windows().filterIsInstance<FloatControlBallView>().single()

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Both event times are now and the meta state is 0; x and y are in the view's own
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_UP, 10f, 10f)
        Device.settle()
    }

    /** icons of the menu opened by tapping the ball */
    private fun openMenu(): List<Int> {
        tap(ball())
        val items = (windows().filterIsInstance<FloatMenu>().single().getChildAt(0) as ViewGroup)
        // compoundDrawables[1] is the drawable above the text, the item's icon, and
        // createdFromResId gives the resource it was loaded from.
        return (0 until items.childCount).map { shadowOf((items.getChildAt(it) as TextView).compoundDrawables[1]).createdFromResId }
    }

    private fun showBall() = assertEquals(true, call("record", "setWindowFloatStatus", true).value)

    @Test
    fun initialMenuHasFaceStartHomeAndScreenshot() {
        showBall()
        assertEquals(true, call("record", "getWindowFloatStatus").value)
        assertEquals(listOf(R.drawable.common_icon_face_open, R.drawable.common_icon_recording, R.drawable.common_icon_home,
            R.drawable.common_icon_screen_capture), openMenu())
        // an item runs its action and closes the menu
        val items = windows().filterIsInstance<FloatMenu>().single().getChildAt(0) as ViewGroup
        // Index 1 holds the recording icon, so this click starts a recording and sends one
        // tryStartRecord call to Dart.
        items.getChildAt(1).performClick()
        Device.settle()
        assertEquals(1, sentToDart("tryStartRecord").size)
        assertTrue(windows().none { it is FloatMenu })
    }

    @Test
    fun recordingMenuHasPauseStopHomeBrushAndScreenshot() {
        showBall()
        floatManager.onRecordStart()
        assertEquals(listOf(R.drawable.common_icon_pause, R.drawable.common_icon_stop, R.drawable.common_icon_home,
            R.drawable.float_brush_nor_icon, R.drawable.common_icon_screen_capture), openMenu())
    }

    @Test
    fun pausedMenuHasResumeStopHomeAndBrush() {
        // With isShowScreenShot false the paused menu has no screenshot icon and ends at the
        // brush.
        call("record", "initRecordParams", """{"isShowScreenShot":false}""")
        showBall()
        floatManager.onRecordPause()
        // While paused, the first item shows the recording icon again, as the way to resume.
        assertEquals(listOf(R.drawable.common_icon_recording, R.drawable.common_icon_stop, R.drawable.common_icon_home,
            R.drawable.float_brush_nor_icon), openMenu())
        // a tap outside the items closes the menu
        windows().filterIsInstance<FloatMenu>().single().performClick()
        assertTrue(windows().none { it is FloatMenu })
    }

    @Test
    fun withoutOverlayPermissionTheDialogLeadsToTheSettings() {
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call("record", "setWindowFloatStatus", true).value)
        assertTrue(windows().none { it is FloatControlBallView })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_done)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        // The settings screen is started for a result with request code 17.
        assertEquals(17, request.requestCode)
    }

    @Test
    fun leftAloneTheBallSlidesHalfOffAndADragLandsOnTheNearestEdge() {
        showBall()
        passTime(0.5)
        val ball = ball()
        val params = ball.layoutParams as WindowManager.LayoutParams
        assertTrue(ball.width > 0)
        // After half a second alone the ball sits at x = -width/2, half of it past the left edge.
        assertEquals(-ball.width / 2, params.x)

        // wake it up, then drag it towards the right half: it settles against the right edge
        tap(ball)
        passTime(0.5)
        // A tap brings it fully back in, to x = 0.
        assertEquals(0, params.x)
        touch(ball, MotionEvent.ACTION_DOWN, 10f, 300f)
        touch(ball, MotionEvent.ACTION_MOVE, 500f, 300f)
        // The ball follows the finger: from x 10 to 500 is 490, added to its start x of 0.
        assertEquals(490, params.x)
        touch(ball, MotionEvent.ACTION_UP, 500f, 300f)
        passTime(0.5)
        // Released in the right half, it slides to screenWidth - width, flush with the right edge.
        assertEquals(floatManager.screenWidth - ball.width, params.x)

        call("record", "setWindowFloatStatus", false)
        assertFalse(windows().any { it is FloatControlBallView })
    }

    @Test
    fun countdownWindowShowsThreeTwoOneThenGoes() {
        val ticks = mutableListOf<String>()
        floatManager.showCountDown(3, { ticks.add(it) })
        val countdown = windows().filterIsInstance<CountDownView>().single()
        assertEquals("3", countdown.text)
        // The callback gets each number shown, "3" at once; 3.2 seconds leaves room for all three
        // and for the window to close.
        passTime(3.2)
        assertEquals(listOf("3", "2", "1"), ticks)
        assertTrue(windows().none { it is CountDownView })
    }
}
