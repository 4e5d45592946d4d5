/*
 * Shows a draggable, circular floating window holding a camera preview and a rotate button. init
 * builds the child views and the window parameters, and attachToWindow adds the view to a
 * WindowManager. Touch events become position changes through onMove, which clamps the window and
 * pushes the new layout. When the view is parked half off an edge ("sleep"), releasing it scrolls
 * it back in through ScrollRunner, which calls back through the ICarrier overrides. showCameraFace
 * or initCamera opens the camera on textureView, which init must have created first, and
 * onCameraOpened then resizes the preview to the frame's aspect ratio.
 */
package com.pririvia.luping.ui.views

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.hardware.camera2.CameraDevice
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat

import com.pririvia.luping.R
import com.pririvia.luping.tools.MotionVelocityUtil
import com.pririvia.luping.tools.getAppScreenHeight
import com.pririvia.luping.tools.getAppScreenWidth
import com.pririvia.luping.tools.getStatusBarHeight
import com.pririvia.luping.tools.h
import com.pririvia.luping.tools.uiThread
import com.pririvia.luping.tools.w
import com.pririvia.luping.tools.util.Camera2Helper
import com.pririvia.luping.tools.util.Camera2Listener
import com.pririvia.luping.tools.util.ScrollRunner
import com.pririvia.luping.tools.util.defaultFloatParams
import com.pririvia.luping.ui.adapter.PixelAdapter
import com.pririvia.luping.ui.adapter.iconAboveWord
import com.pririvia.luping.ui.adapter.onMyClick
import com.pririvia.luping.ui.adapter.relativeLP
import com.pririvia.luping.ui.adapter.setPixelHorizontalMargin
import com.pririvia.luping.ui.adapter.setPixelVerticalMargin

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.windowManager
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.wrapContent

/**
 * ICarrier lets ScrollRunner post work and move the window, and Camera2Listener receives the
 * camera callbacks.
 */
class FloatCameraView(ctx: Context, floatManager: FloatWindowManager) : FrameLayout(ctx),
    ICarrier, Camera2Listener {

    private val mVelocity: MotionVelocityUtil
    /**
     * Pixels a finger must travel from the down point before the gesture counts as a drag rather
     * than a click.
     */
    private val mTouchSlop: Int


    //方向
    private var rotationValue: Int = 0

    private val floatManager: FloatWindowManager


    // runner for scroll, carrier need by callback
    private val mRunner: ScrollRunner

    /**
     * Window parameters owned by this view: x and y hold the window position changed by onMove,
     * and init sets width and height to the same square side.
     */
    private val mLayoutParams: WindowManager.LayoutParams

    /**
     * Stays null until attachToWindow, so layout updates before that do nothing.
     */
    private var windowManager: WindowManager? = null

    private lateinit var textureView: RoundTextureView

    private lateinit var roundBorderView: RoundBorderView

    // calculate initial params
    // while width/height/screenOrientation change, params/limit should be recalculate
    private var mLayoutChanged: Boolean = false

    // check is attach
    private var isAdded: Boolean = false


    // sleep param, while true, deltaX must equal mSleepX
    // to avoid spring while widthChanged
    private var sleep: Boolean = false
    /**
     * The x the view was parked at when it went to sleep; onMeasure compares against it.
     */
    private var mSleepX: Int = 0

    // drag param
    private var mDownX: Int = 0
    private var mDownY: Int = 0
    private var mLastX: Int = 0
    private var mLastY: Int = 0
    /**
     * True from ACTION_DOWN until the finger leaves the touch-slop square.
     */
    private var isClick: Boolean = false
    /**
     * Fling velocity read in touchUp and set back to 0 before touchUp returns.
     */
    private var mVelocityX: Int = 0
    private var mVelocityY: Int = 0

    fun setupControlAction(isAction: Boolean) {
        // Alpha 0.01 leaves the controls laid out and still receiving touches, only almost
        // invisible.
        fullViewLayout?.alpha = if (isAction) 1.0F else 0.01F
    }

    private var optLayout: LinearLayout? = null

    var fullViewLayout: LinearLayout? = null

    private var camera2Helper: Camera2Helper? = null

    /**
     * Returns without opening anything when CAMERA permission is not granted, so it is the guarded
     * way into initCamera.
     */
    fun showCameraFace() {
        context ?: return
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        initCamera()
    }

    /**
     * Stops and releases the current helper first, then builds a new one; unlike initCamera it
     * also passes previewSize.
     */
    fun reOpenCameraFace() {
        hideCameraFace()

        camera2Helper = Camera2Helper.Builder()
            .cameraListener(this)
            .specificCameraId("1")
            .context(context)
            .previewOn(textureView)
            .previewSize(Point(textureView.layoutParams.width, textureView.layoutParams.height))
            .previewViewSize(Point(textureView.layoutParams.width, textureView.layoutParams.height))
            .rotation(context.windowManager.defaultDisplay.rotation)
            .build()
        camera2Helper!!.start()
    }

    fun hideCameraFace() {
        // stop runs before release; the field still holds the released helper afterwards.
        camera2Helper?.stop()
        camera2Helper?.release()
    }

    /**
     * Does no permission check of its own and needs textureView, which init creates.
     */
    fun initCamera() {
        camera2Helper = Camera2Helper.Builder()
            .cameraListener(this)
            .specificCameraId("1")
            .context(context)
            .previewOn(textureView)
            .previewViewSize(Point(textureView.layoutParams.width, textureView.layoutParams.height))
            .rotation(context.windowManager.defaultDisplay.rotation)
            .build()
        camera2Helper!!.start()
    }

    init {
        this.floatManager = floatManager
        mVelocity = MotionVelocityUtil(ctx)
        mTouchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
        mRunner = ScrollRunner(this)
        mLayoutParams = defaultFloatParams(ctx)
        // Side of the square window, a fraction of screen width; on a 1080-px-wide screen this is
        // about 345 px.
        val scaleWidth = context.w(0.32f)
        setBackgroundColor(Color.BLACK)

        // The radius is half the side (0.16 against 0.32), so clipping to this outline turns the
        // square into a circle.
        outlineProvider = TextureVideoViewOutlineProvider(context.w(0.16f).toFloat())
        clipToOutline = true
        mLayoutParams.width = scaleWidth
        mLayoutParams.height = scaleWidth
        textureView = RoundTextureView(context).apply {
            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent).apply {
                margin = 0
            }
        }
        // Order of addView sets the z-order: preview at the bottom, border over it, controls on
        // top.
        addView(textureView)
        roundBorderView = RoundBorderView(context).apply {
            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent).apply {
                margin = 0
            }
        }
        addView(roundBorderView)

        // Fills the whole view and centers its single button row.
        fullViewLayout = _LinearLayout(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
        }
        fullViewLayout?.gravity = Gravity.CENTER
        fullViewLayout?.orientation = LinearLayout.VERTICAL
        addView(fullViewLayout)

        // The rotate button is half the window side, for example about 172 px for a 345-px window.
        val buttonSize = (0.5f * scaleWidth).toInt()
        fullViewLayout?.apply {
            linearLayout {
                val cameraTurnLayout = relativeLayout {
                    addView(RoundBorderView(context).apply {
                        color = Color.BLACK.withAlpha(150)
                        style = Paint.Style.FILL
                        visibility = View.VISIBLE
                    }, relativeLP(buttonSize, buttonSize))
                    textView { iconAboveWord(R.drawable.camera_turn, "旋转") }.lparams(matchParent, matchParent) {
                        setPixelVerticalMargin(20)
                        setPixelHorizontalMargin(20)
                        val inset = (scaleWidth * 0.1f).toInt()
                        // setMargins runs last and assigns all four margins, an inset of a tenth
                        // of the window side.
                        setMargins(inset, inset, inset, inset)
                    }
                    // each click turns the whole float view a further quarter
                    onMyClick {
                        // Counts 0, 1, 2, 3, then back to 0; only the view's drawing rotates,
                        // while the window position and size stay the same.
                        rotationValue = if (rotationValue >= 3) 0 else rotationValue + 1
                        this@FloatCameraView.rotation = when (rotationValue) {
                            1 -> 90F
                            2 -> 180F
                            3 -> 270F
                            else -> 0F
                        }
                    }
                }
                cameraTurnLayout.layoutParams =
                    LinearLayout.LayoutParams(buttonSize, buttonSize)
            }.apply {
                // wrap content, scaled by the pixel adapter when positive
                val lpWidth = if (wrapContent > 0) PixelAdapter.trueWidth(wrapContent) else wrapContent
                val lpHeight = if (wrapContent > 0) PixelAdapter.trueHeight(wrapContent) else wrapContent
                layoutParams = LinearLayout.LayoutParams(lpWidth, lpHeight)
            }
        }
    }


    fun attachToWindow(manager: WindowManager) {
        windowManager = manager
        // isAdded stops a second addView for a view already in the window, which WindowManager
        // rejects.
        if (!isAdded) {
            windowManager?.addView(this, mLayoutParams)
            isAdded = true
        }
    }

    fun detachToWindow(manager: WindowManager) {
        windowManager = manager
        if (isAdded) {
            if (context is Activity) {
                windowManager?.removeViewImmediate(this)
            } else {
                windowManager?.removeView(this)
            }
            // Cleared only after removal, so a later attachToWindow can add the view again.
            isAdded = false
        }
    }

    private fun onLocation(x: Int, y: Int) {
        mLayoutParams.x = x
        mLayoutParams.y = y
        windowManager?.updateViewLayout(this, mLayoutParams)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Marks the layout as changed, lets the manager react, then snaps to the nearer edge
        // without animation and without forcing a sleep.
        mLayoutChanged = true
        floatManager.onConfigurationChanged(newConfig)
        moveToEdge(false, false)
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // if sleep at edge, check out the width changed
        val curX = mLayoutParams.x
        // Sleep ends when x has moved away from where the view was parked and no scroll is
        // running, for example after a width change re-clamped the window.
        if (sleep && curX != mSleepX && !mRunner.isRunning) {
            sleep = false
        }
        // if running conflict to change
        if (mRunner.isRunning) {
            mLayoutChanged = false
        }
    }

    // drag
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        // Raw screen coordinates are used because the window itself moves under the finger, which
        // would shift coordinates relative to the view.
        val curX = event.rawX.toInt()
        val curY = event.rawY.toInt()
        mVelocity.acquireVelocityTracker(event)
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                touchDown(curX, curY)
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(curX, curY)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                touchUp()
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * ACTION_DOWN , record position
     */
    private fun touchDown(curX: Int, curY: Int) {
        mDownX = curX
        mDownY = curY
        mLastX = curX
        mLastY = curY
        isClick = true
    }

    /**
     * ACTION_MOVE , record position and move
     */
    private fun touchMove(curX: Int, curY: Int) {
        // Total deltas decide click against drag, and per-step deltas move the window. For
        // example, with a slop of 24, a down at 100 followed by moves to 110 and 130 moves the
        // window only by the last 20 px.
        val totalDeltaX = curX - mDownX
        val totalDeltaY = curY - mDownY
        val deltaX = curX - mLastX
        val deltaY = curY - mLastY

        if (Math.abs(totalDeltaX) > mTouchSlop || Math.abs(totalDeltaY) > mTouchSlop) {
            isClick = false
        }
        mLastX = curX
        mLastY = curY

        if (!isClick) {
            onMove(deltaX, deltaY)
        }
    }

    /**
     * ACTION_UP , calculate velocity and wake up or not
     */
    private fun touchUp() {
        mVelocity.computeCurrentVelocity()
        mVelocityX = mVelocity.getXVelocity().toInt()
        mVelocityY = mVelocity.getYVelocity().toInt()
        mVelocity.releaseVelocityTracker()
        // A parked view comes back in on any release, whether the gesture was a tap or a drag.
        if (sleep) {
            wakeUp()
        }
        mVelocityX = 0
        mVelocityY = 0
    }

    /**
     * wake Up
     */
    private fun wakeUp() {
        // Picks the side by comparing x with the center position: screen 1080 and width 345 give
        // middle 368, so x below 368 scrolls to 0 and any other x to 735.
        val maxLimit = context.getAppScreenWidth()
        val halfWidth = width / 2
        val middle = maxLimit / 2 - halfWidth
        val x = if (mLayoutParams.x < middle) 0 else maxLimit - width
        sleep = false
        moveToX(true, x)
    }

    /**
     * move to horizontal edge before top or bottom
     */
    private fun moveToEdge(
        withAnim: Boolean, forceSide: Boolean
    ) {
        // Sleep is chosen when forced, when the last fling went toward that edge faster than the
        // minimum velocity, or when x is already past the edge. The parked x is half the width off
        // screen, for example -172 on the left.
        val maxLimit = context.getAppScreenWidth()
        val halfWidth = width / 2
        val middle = maxLimit / 2 - halfWidth
        val minVelocity = mVelocity.getMinVelocity()
        val x: Int
        if (mLayoutParams.x < middle) {
            sleep = forceSide || (Math.abs(mVelocityX) > minVelocity && mVelocityX < 0) || mLayoutParams.x < 0
            x = if (sleep) -halfWidth else 0
        } else {
            sleep = forceSide || (Math.abs(mVelocityX) > minVelocity && mVelocityX > 0) || mLayoutParams.x > maxLimit - width
            x = if (sleep) maxLimit - halfWidth else maxLimit - width
        }
        if (sleep) {
            mSleepX = x
        }
        moveToX(withAnim, x)
    }


    /**
     * move to x
     */
    private fun moveToX(
        withAnim: Boolean, x: Int
    ) {
        // y here is a delta, not a position: it brings a window above the top back to 0, brings
        // one below the limit back to the limit, and is otherwise 0.
        val status = context.getStatusBarHeight()
        val maxLimitY = context.getAppScreenHeight() - status
        val h = height
        val y = if (mLayoutParams.y < 0) {
            0 - mLayoutParams.y
        } else if (mLayoutParams.y > maxLimitY - h) {
            maxLimitY - h - mLayoutParams.y
        } else {
            0
        }
        if (withAnim) {
            val deltaX = x - mLayoutParams.x
            // 250 ms per 800 px; for example 400 px gives 125 ms, and no distance gives 0.
            val duration = getScrollDuration(Math.abs(deltaX))
            // The runner was built with this view as its carrier, and the four-argument onMove
            // override below turns its positions into deltas.
            mRunner.start(deltaX, y, duration)
        } else {
            onMove(x - mLayoutParams.x, y)
        }
    }

    override fun onLayout(
        changed: Boolean, left: Int, top: Int, right: Int, bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // Each layout pass publishes the current window position to the manager.
        floatManager.floatballX = mLayoutParams.x
        floatManager.floatballY = mLayoutParams.y
    }

    /**
     * @param deltaX horizontal offset
     * @param deltaY vertical offset
     */
    private fun onMove(
        deltaX: Int, deltaY: Int
    ) {
        // Clamps x to [0, screen width − window width] and y to [0, screen height − window
        // height]; with a 345-px window on a 1080-px screen, x stays within 0..735.
        mLayoutParams.x += deltaX
        mLayoutParams.x = Math.max(mLayoutParams.x, 0)
        mLayoutParams.x = Math.min(
            mLayoutParams.x, context.w(1f) - mLayoutParams.width
        )

        mLayoutParams.y += deltaY
        mLayoutParams.y = Math.max(mLayoutParams.y, 0)
        mLayoutParams.y = Math.min(
            mLayoutParams.y, context.h(1f) - mLayoutParams.height
        )

        windowManager?.updateViewLayout(this, mLayoutParams)
    }

    override fun onMove(
        lastX: Int,
        lastY: Int,
        curX: Int,
        curY: Int
    ) {
        // Converts the runner's last and current positions into the relative step that the private
        // onMove expects.
        onMove(curX - lastX, curY - lastY)
    }

    override fun postAction(runnable: Runnable): Boolean {
        // The ICarrier scheduling hooks run the runner's steps on this view's message queue.
        return post(runnable)
    }

    override fun removeActionCallbacks(action: Runnable): Boolean {
        return removeCallbacks(action)
    }


    private fun getScrollDuration(distance: Int): Int {
        return (250 * (distance * 1f / 800)).toInt()
    }


    private fun exchangeWidthAndHeight(displayRotation: Int, sensorOrientation: Int): Boolean {
        var exchange = false

        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    exchange = true
                }
            }

            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    exchange = true
                }
            }

            else ->
                Log.i("camera", "Display rotation is invalid: $displayRotation")
        }
        return exchange
    }

    override fun onDone() {

    }

    override fun onPreview(
        y: ByteArray?,
        u: ByteArray?,
        v: ByteArray?,
        previewSize: Size?,
        yRowStride: Int,
        uRowStride: Int,
        vRowStride: Int
    ) {
    }

    override fun onCameraOpened(
        cameraDevice: CameraDevice?,
        cameraId: String?, previewSize: Size?, displayOrientation: Int, isMirror: Boolean
    ) {
        // Views may only be changed on the UI thread, so the resize is posted there.
        uiThread {
            val previewLayoutParams: ViewGroup.LayoutParams = textureView.layoutParams
            // 预览宽度铺满悬浮窗，高度按画面比例
            if (displayOrientation % 180 == 0) {
                // Rotation 0 or 180 keeps the frame's own ratio. For example, a 1280x720 frame in
                // a 345-px window gives height 345*720/1280 = 194, while at 90 or 270 degrees the
                // sides swap and give 613. The circular outline clips whatever extends past the
                // window.
                previewLayoutParams.height =
                    mLayoutParams.width * previewSize!!.height / previewSize.width
            } else {
                previewLayoutParams.height =
                    mLayoutParams.width * previewSize!!.width / previewSize.height
            }

            textureView.layoutParams = previewLayoutParams
        }
    }

    override fun onCameraClosed() {
    }

    override fun onCameraError(e: Exception?) {
    }
}
