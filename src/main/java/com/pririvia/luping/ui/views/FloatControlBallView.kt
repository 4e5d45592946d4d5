/*
 * Shows a draggable round control ball as a floating window and keeps it docked at the left or
 * right screen edge. Touches become a click, a drag or a fling. Drags shift the window params
 * directly, while edge snapping either jumps to the target or slides there through ScrollRunner,
 * with this view as its carrier. After each settle a delayed runnable parks the ball half off the
 * nearest edge ("sleep"), and the next tap slides it back. Moves only reach the screen after
 * attachToWindow has stored a WindowManager, and uiState together with mCurrentText switches
 * between the icon, the elapsed-time text and the blinking dot.
 */
package com.pririvia.luping.ui.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import com.pririvia.luping.MainActivity
import com.pririvia.luping.R
import com.pririvia.luping.tools.MotionVelocityUtil
import com.pririvia.luping.tools.getAppScreenHeight
import com.pririvia.luping.tools.getAppScreenWidth
import com.pririvia.luping.tools.getStatusBarHeight
import com.pririvia.luping.tools.uiThread
import com.pririvia.luping.tools.util.OnceRunnable
import com.pririvia.luping.tools.util.ScrollRunner
import com.pririvia.luping.tools.util.defaultFloatParams
import com.pririvia.luping.ui.adapter.iconAboveWord
import com.pririvia.luping.ui.service.QmRecordService

import org.jetbrains.anko.dip
import org.jetbrains.anko.wrapContent

import kotlin.math.abs

@SuppressLint("ViewConstructor")
/**
 *　desc : 可移动的圆形控制球
 */
class FloatControlBallView(val ctx: Context, private var floatManager: FloatWindowManager) : FrameLayout(ctx), ICarrier {

    /**
     * Set by attachToWindow and detachToWindow; while it is null, onMove, onLocation and
     * onOrientationChanged change only the params and the window does not move.
     */
    private var windowManager: WindowManager? = null

    private val mVelocity = MotionVelocityUtil(ctx)
    private val mTouchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
    /**
     * Runs the smooth slides started by moveToX, with this view passed in as its carrier.
     */
    private val mRunner = ScrollRunner(this)
    /**
     * Window params whose x and y are the ball's screen position; each move writes them first and
     * then pushes them with updateViewLayout.
     */
    private val mLayoutParams = defaultFloatParams(ctx)
    /**
     * True from ACTION_DOWN until the finger moves more than mTouchSlop away from the down point.
     */
    private var isClick: Boolean = false
    /**
     * Lets onMeasure place the ball with location() only on the first measure that has a non-zero
     * height.
     */
    private var isFirst = true


    private var mDownX: Int = 0
    private var mDownY: Int = 0
    private var mLastX: Int = 0
    private var mLastY: Int = 0
    /**
     * Fling speed taken at ACTION_UP and read by moveToEdge; touchUp sets it back to 0 when it is
     * done.
     */
    private var mVelocityX: Int = 0
    private var mVelocityY: Int = 0
    /**
     * X at which the ball went to sleep; onMeasure takes a different x to mean the ball has been
     * moved away.
     */
    private var mSleepX: Int = 0
    /**
     * True while the ball is parked half off an edge.
     */
    private var sleep: Boolean = false
    /**
     * Set by a configuration change so that the next onMeasure snaps the ball to an edge again.
     */
    private var mLayoutChanged: Boolean = false


    /**
     * Ball side length in pixels: 56 dp scaled to the device density, so 168 px at density 3.
     */
    val size: Int
        get() = mSize
    // 大小
    private var mSize: Int = ctx.dip( 56)
    /**
     * Gates the delayed half-hide, both in postSleepRunnable and in the runnable itself.
     */
    private var mHideHalfLater = true
    /**
     * Becomes true only after addView succeeds, so hide and detach steps do nothing for a ball
     * that never showed.
     */
    private var isAdded: Boolean = false

    /**
     * Before attach, the ball starts flush with the right edge and centered on one third of the
     * screen height. For example, a 1080x2400 screen and a 168 px ball give x 912 and y 716.
     */
    init {
        setBackgroundResource(R.drawable.bg_float_button_main)
        mLayoutParams.height = mSize
        mLayoutParams.width = mSize
        val screenWidth = ctx.resources.displayMetrics.widthPixels
        val height = ctx.resources.displayMetrics.heightPixels
        mLayoutParams.x = screenWidth - mSize
        mLayoutParams.y = height / 3 - mSize / 2
    }

    /**
     * Sets sleep first so that moveToEdge is forced to a half-hidden target, then records where
     * the ball ended. It skips when hiding is off, when the ball is already asleep or when it is
     * not added.
     */
    private val mSleepRunnable = object : OnceRunnable() {
        override fun onRun() {
            if (mHideHalfLater && !this@FloatControlBallView.sleep && isAdded) {
                this@FloatControlBallView.sleep = true
                moveToEdge(false, sleep)
                mSleepX = mLayoutParams.x
            }
        }
    }

    /**
     * Turns two absolute positions into a delta, so each step moves the window by the distance
     * covered since the previous step.
     */
    override fun onMove(lastX: Int, lastY: Int, curX: Int, curY: Int) {
        onMove(curX - lastX, curY - lastY)
    }

    override fun onDone() {
        // 结束后重新进入延时隐藏
        postSleepRunnable()
    }

    override fun postAction(runnable: Runnable): Boolean {
        return post(runnable)
    }

    override fun removeActionCallbacks(action: Runnable): Boolean {
        return removeCallbacks(action)
    }


    /**
     * Only toggles the three child views. RECORDING and PAUSED show the time and the dot and hide
     * the icon; INITIAL and WATTING show only the icon.
     */
    var uiState : FloatWindowManager.FloatUIState = FloatWindowManager.FloatUIState.INITIAL
        set(value) {
            when(value){
                FloatWindowManager.FloatUIState.INITIAL ->{
                    mTimeView?.visibility = View.GONE
                    mIconView?.visibility = View.VISIBLE
                    mDotView?.visibility = View.GONE
                }
                FloatWindowManager.FloatUIState.RECORDING ->{
                    mTimeView?.visibility = View.VISIBLE
                    mIconView?.visibility = View.GONE
                    mDotView?.visibility = View.VISIBLE
                }
                FloatWindowManager.FloatUIState.PAUSED ->{
                    mTimeView?.visibility = View.VISIBLE
                    mIconView?.visibility = View.GONE
                    mDotView?.visibility = View.VISIBLE
                }
                FloatWindowManager.FloatUIState.WATTING ->{
                    mTimeView?.visibility = View.GONE
                    mIconView?.visibility = View.VISIBLE
                    mDotView?.visibility = View.GONE
                }
            }
            field = value
        }


    /**
     * Also pushes the text into the time view; the last init block reads the initial "00:00" when
     * it builds that view.
     */
    var mCurrentText = "00:00"
    set(value) {
        field = value
        mTimeView?.text = value
    }

    /**
     * Filled by the last init block. They must be declared above it, because property initializers
     * and init blocks run in source order, and a later "= null" would wipe out the views.
     */
    private var mTimeView : TextView? = null
    private var mIconView : TextView? = null
    private var mDotView : View? = null

    /**
     * Places the ball with half its width past the right edge, at one third of the given height.
     * For example, a width of 2400 and a 168 px ball give x 2316.
     */
    fun onOrientationChanged(trueWidth: Int, trueHeight: Int) {
        mLayoutParams.x = trueWidth - mSize / 2
        mLayoutParams.y = trueHeight / 3 - mSize / 2
        windowManager?.updateViewLayout(this@FloatControlBallView, mLayoutParams)
    }

    fun attachToWindow(manager: WindowManager) {
        windowManager = manager
        // If addView fails, isAdded stays false, so a later call can retry. isAdded is set before
        // the delayed block runs, which lets that block's direct mSleepRunnable.onRun() pass its
        // isAdded check and hide the ball at once.
        if (!isAdded) {
            try {
                windowManager?.addView(this, mLayoutParams)
            } catch (e: Exception) {
                // 未能显示（如没有悬浮窗权限），不算已添加
                return
            }
            // 滑动到左边缘
            uiThread(200L) {
                // Runs 200 ms after showing and jumps to the left edge at a quarter of the height.
                // Exceptions are swallowed, for example from updating a view that has been removed
                // in the meantime.
                val height = ctx.resources.displayMetrics.heightPixels
                mLayoutParams.x = 0
                mLayoutParams.y = height / 4 - mSize / 2
                try {
                    manager.updateViewLayout(this@FloatControlBallView, mLayoutParams)
                    mSleepRunnable.onRun()
                }catch (e:Exception){}
            }
            isAdded = true
        }
    }

    /**
     * Cancels a pending hide before removal. Activity contexts use removeViewImmediate and others
     * use removeView; a call while not added does nothing.
     */
    fun detachToWindow(manager: WindowManager) {
        windowManager = manager
        if (isAdded) {
            removeSleepRunnable()
            if (context is Activity) {
                windowManager?.removeViewImmediate(this)
            } else {
                windowManager?.removeView(this)
            }
            isAdded = false
        }
    }

    private fun removeSleepRunnable() {
        mSleepRunnable.removeSelf(this)
    }

    /**
     * Places the ball at absolute coordinates, unlike onMove, which shifts by a delta.
     */
    private fun onLocation(x: Int, y: Int) {
        mLayoutParams.x = x
        mLayoutParams.y = y
        windowManager?.updateViewLayout(this, mLayoutParams)
    }

    /**
     * 屏幕旋转通知
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Flags the next onMeasure to snap again; meanwhile the ball snaps at once without
        // animation and the hide timer restarts.
        mLayoutChanged = true
        floatManager.onConfigurationChanged(newConfig)
        moveToEdge(false, false)
        postSleepRunnable()
    }

    // 在第一次显示时，设置初始位置
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val h = measuredHeight
        val w = measuredWidth
        val x = mLayoutParams.x

        // A sleeping ball whose x no longer matches mSleepX, with no slide running, has been moved
        // elsewhere, so it counts as awake and the hide timer is set again.
        if (sleep && x != mSleepX) {
            if (!mRunner.isRunning) {
                sleep = false
                postSleepRunnable()
            }
        }
        // While a slide runs, a pending snap is dropped so that it does not fight the animation.
        if (mRunner.isRunning) {
            mLayoutChanged = false
        }
        // A zero height means there is no real layout yet. The first real measure places the ball
        // with location(); later flagged measures snap it to an edge and keep its sleep state.
        if ((h != 0 && isFirst) || mLayoutChanged) {
            if (isFirst && h != 0) {
                location(w, h)
            } else {
                moveToEdge(false, sleep)
            }
            isFirst = false
            mLayoutChanged = false
        }
    }

    /**
     * x is 0 when the gravity includes LEFT, otherwise the right edge. y is 0 for TOP, the bottom
     * for BOTTOM, and otherwise a third of the height less half the ball height, each minus the
     * status bar. For example, height 2400, h 168 and status bar 60 give 800 - 84 - 60 = 656 in
     * the centered case. A negative y becomes 0.
     */
    private fun location(w: Int, h: Int) {
        var h = h
        val gravity = ControlBallGravity.LEFT_TOP
        mHideHalfLater = true

        val gravitys = gravity.gravity
        val maxY = floatManager.screenWidth - h
        val statusbarH = floatManager.statusbarHeight
        val y: Int
        val x = if (gravitys and Gravity.LEFT == Gravity.LEFT) {
            0
        } else {
            floatManager.screenWidth - w
        }
        if (gravitys and Gravity.TOP == Gravity.TOP) {
            y = 0
        } else {
            val screenHeight: Int
            if (gravitys and Gravity.BOTTOM == Gravity.BOTTOM) {
                screenHeight = floatManager.screenHeight
            } else {
                screenHeight = floatManager.screenHeight / 3
                h = h / 2
            }
            // 需要减去状态栏的高度
            y = screenHeight - h - statusbarH
        }
        val safeY = if (y < 0) 0 else if (y > maxY) 0 else y
        onLocation(x, safeY)
    }

    /**
     * Raw screen coordinates are used because the window itself moves under the finger. Every
     * event also feeds the velocity tracker used by touchUp.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        mVelocity.acquireVelocityTracker(event)
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                touchDown(x, y)
            }
            MotionEvent.ACTION_UP -> {
                touchUp()
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(x, y)
            }
            MotionEvent.ACTION_CANCEL -> {
                touchUp()
            }
        }
        return super.onTouchEvent(event)
    }

    private fun touchDown(x: Int, y: Int) {
        mDownX = x
        mDownY = y
        mLastX = x
        mLastY = y
        isClick = true
        // 移除延时隐藏操作
        removeSleepRunnable()
    }

    private fun touchMove(x: Int, y: Int) {
        val totalDeltaX = x - mDownX
        val totalDeltaY = y - mDownY

        val deltaX = x - mLastX
        val deltaY = y - mLastY
        // The slop test uses the total distance from the down point, but moves apply only the step
        // since the last event, so travel inside the slop is never applied. With a slop of 24,
        // moving from 0 to 20 to 30 moves the ball 10 px.
        if (abs(totalDeltaX) > mTouchSlop || abs(totalDeltaY) > mTouchSlop) {
            isClick = false
        }

        mLastX = x
        mLastY = y
        if (!isClick) {
            onMove(deltaX, deltaY)
        }

    }

    /**
     * The velocity is read before moveToEdge uses it and zeroed afterwards, so snaps not caused by
     * touch, such as on a configuration change or a hide, see no fling. A tap on a sleeping ball
     * wakes it instead of counting as a click.
     */
    private fun touchUp() {
        mVelocity.computeCurrentVelocity()
        mVelocityX = mVelocity.xVelocity.toInt()
        mVelocityY = mVelocity.yVelocity.toInt()
        mVelocity.releaseVelocityTracker()
        if (sleep) {
            wakeUp()
        } else if (isClick) {
            onClick()
        } else {
            moveToEdge(true, false)
        }
        // 重置速度
        mVelocityX = 0
        mVelocityY = 0
    }

    /**
     * 点击事件处理
     */
    private fun onClick() {
        // Hands the current position to the manager before it reacts to the click.
        floatManager.floatballX = mLayoutParams.x
        floatManager.floatballY = mLayoutParams.y
        floatManager.onBallViewClick()
    }

    /**
     * Acts only when the record service reports RECORDING, switching to the empty background. With
     * no activity instance, no service or any other state, nothing changes.
     */
    fun setupMenuExpand(isExpand : Boolean){
        //如果是录像中不显示
        val state = MainActivity.getInstance()?.recordService?.mRecordState
        if (state == QmRecordService.RecordState.RECORDING){
            setBackgroundResource(R.drawable.float_control_empty)
        }
    }

    /**
     * Slides the ball fully back onto whichever half of the screen its x lies in.
     */
    private fun wakeUp() {
        val screenWidth = context.getAppScreenWidth()
        val w = width
        val startX = screenWidth / 2 - w / 2
        val endX = if (mLayoutParams.x < startX) {
            0
        } else {
            screenWidth - w
        }
        sleep = false
        moveToX(true, endX)
    }

    /**
     * The ball goes to the side its x is on, split at screenWidth/2 - w/2. It sleeps when forced,
     * when a fling faster than the minimum points toward that edge, or when it was dropped partly
     * off screen. With width 1080 and w 168 the split is 456; x 100 with no fling ends at 0, and
     * with a leftward fling at -84.
     */
    private fun moveToEdge(smooth: Boolean, forceSleep: Boolean) {
        val screenWidth = context.getAppScreenWidth()
        val w = width
        val startX = screenWidth / 2 - w / 2
        var endX: Int


        val minV = mVelocity.getMinVelocity()

        if (mLayoutParams.x < startX) {
            sleep = if (forceSleep) true else (abs(mVelocityX) > minV && mVelocityX < 0) || mLayoutParams.x < 0
            if (sleep) {
                endX = 0 - w / 2
            } else {
                endX = 0
            }
        } else {
            sleep = if (forceSleep) true else (abs(mVelocityX) > minV && mVelocityX > 0) || mLayoutParams.x > screenWidth - w
            if (sleep) {
                endX = screenWidth - w / 2
            } else {
                endX = screenWidth - w
            }
        }

        if (sleep) {
            mSleepX = endX
        }

        moveToX(smooth, endX)
    }

    /**
     * y is clamped into 0..(app height - status bar - h): with 2280 usable and h 168, y 2200 is
     * pulled back by 88. Smooth moves go through the runner and rearm hiding in onDone; instant
     * ones rearm it here.
     */
    private fun moveToX(smooth: Boolean, destX: Int) {
        val statusBarHeight = context.getStatusBarHeight()
        val screenHeight = context.getAppScreenHeight() - statusBarHeight
        val h = height

        val deltaY: Int
        val y = mLayoutParams.y
        if (y < 0) {
            deltaY = 0 - mLayoutParams.y
        } else if (y > screenHeight - h) {
            deltaY = screenHeight - h - mLayoutParams.y
        } else {
            deltaY = 0
        }
        if (smooth) {
            val deltaX = destX - mLayoutParams.x
            val duration = getScrollDuration(abs(deltaX))
            mRunner.start(deltaX, deltaY, duration)
        } else {
            onMove(destX - mLayoutParams.x, deltaY)
            postSleepRunnable()
        }
    }

    /**
     * Publishes the window position to the manager on every layout pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        floatManager.floatballX = mLayoutParams.x
        floatManager.floatballY = mLayoutParams.y
    }

    private fun onMove(deltaX: Int, deltaY: Int) {
        mLayoutParams.x += deltaX
        mLayoutParams.y += deltaY
        windowManager?.updateViewLayout(this, mLayoutParams)
    }

    /**
     * Hiding fires 1500 ms after the ball settles, and only while it is enabled, the ball is awake
     * and it is added.
     */
    fun postSleepRunnable() {
        if (mHideHalfLater && !sleep && isAdded) {
            mSleepRunnable.postDelaySelf(this, 1500)
        }
    }

    /**
     * Time grows linearly at 250 ms per 800 px: 400 px takes 125 ms, and 0 px gives 0.
     */
    private fun getScrollDuration(dx: Int): Int {
        val duration = 250
        val unitDistance = 800
        val ratio = 1.0f * dx / unitDistance
        return (ratio * duration).toInt()
    }

    /**
     * Builds the time text, the icon with its label and the red dot at the top end, then applies
     * INITIAL so that only the icon shows.
     */
    init {
        mTimeView = TextView(getContext()).apply {
            setTextColor(Color.parseColor("#333333"))
            text = mCurrentText
            layoutParams = LayoutParams(wrapContent, wrapContent).apply { gravity= Gravity.CENTER }
            textSize = 4.5f
            visibility = View.GONE
        }
        addView(mTimeView)

        mIconView = TextView(getContext()).apply {
            iconAboveWord(R.drawable.common_icon_recording_screen, "录屏")
            layoutParams = LayoutParams(wrapContent, wrapContent).apply { gravity= Gravity.CENTER }
        }
        addView(mIconView)

        mDotView = RedPointView(getContext()).apply {
            layoutParams = LayoutParams(wrapContent, wrapContent).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = getContext().dip(10)
                rightMargin = getContext().dip(6)
            }
        }
        addView(mDotView)

        uiState = FloatWindowManager.FloatUIState.INITIAL
    }

}
