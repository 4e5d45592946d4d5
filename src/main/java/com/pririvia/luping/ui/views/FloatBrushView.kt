/*
 * Builds a full-window floating overlay that stacks a drawing board, a draggable toolbar and a
 * hidden brush-settings sheet inside one FrameLayout, and adds it to or removes it from a
 * WindowManager. Raw touch events on the toolbar pass through touchDown, touchMove and touchUp.
 * Slow moves shift the toolbar by changing its margins through onMove, and a short tap is routed
 * by onClick to a toolbar action by its x offset. setupSettingDialogShow shows and hides the
 * settings sheet and keeps the seek bar, the color rings and drawing enablement in step with the
 * DrawBoardView. All lateinit views are assigned in init, so every method that touches them relies
 * on construction having finished.
 */
package com.pririvia.luping.ui.views

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewManager
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.pririvia.luping.R
import com.pririvia.luping.tools.MotionVelocityUtil
import com.pririvia.luping.tools.getAppScreenHeight
import com.pririvia.luping.tools.getAppScreenWidth
import com.pririvia.luping.tools.getStatusBarHeight
import com.pririvia.luping.tools.h
import com.pririvia.luping.tools.uiThread
import com.pririvia.luping.tools.w
import com.pririvia.luping.tools.util.defaultFloatParams
import com.pririvia.luping.ui.adapter.iconAboveWord
import com.pririvia.luping.ui.adapter.onMyClick
import com.pririvia.luping.ui.adapter.viewGroupLP
import com.pririvia.luping.ui.views.drawboard.DrawBoardView
import com.pririvia.luping.ui.views.seekbar.OnRangeChangedListener
import com.pririvia.luping.ui.views.seekbar.RangeSeekBar
import java.util.ArrayList
import java.util.Date
import org.jetbrains.anko.UI
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.wrapContent

/**
 * Overlay view for the brush. floatManager receives the window position after each layout and each
 * configuration change, and it is asked to hide the brush detail when the close item is tapped.
 */
class FloatBrushView(val ctx: Context, private var floatManager: FloatWindowManager) :
        FrameLayout(ctx), ICarrier {
    /**
     * 手势检测
     */
    private val mVelocity = MotionVelocityUtil(ctx)
    /**
     * Distance in pixels a finger may travel from the down point before the gesture stops counting
     * as a click; touchMove uses it.
     */
    private val mTouchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
    /**
     * Window params shared by attachToWindow, onLocation, onOrientationChanged and the
     * edge-snapping math; init sizes them before the view is added.
     */
    private val mLayoutParams = defaultFloatParams(ctx)
    /**
     * Null until attachToWindow or detachToWindow runs, so the safe calls in onLocation and
     * onOrientationChanged do nothing to the window before then.
     */
    private var windowManager: WindowManager? = null

    /**
     * 上一个 move 的坐标
     */
    private var mLastX: Int = 0
    private var mLastY: Int = 0
    /**
     * down 的坐标
     */
    private var mDownX: Int = 0
    private var mDownY: Int = 0

    /**
     * View 是否被点击
     */
    private var isClick: Boolean = false
    /**
     * 上一次触摸事件
     */
    private var mLastTouchTime: Long = 0

    /**
     * 记录x轴速度
     */
    private var mVelocityX: Int = 0
    /**
     * Counterpart of mVelocityX. Both are non-zero only inside touchUp, which resets them after
     * sampling, so moveToEdge called later sees zero velocity and decides by position alone.
     */
    private var mVelocityY: Int = 0

    /**
     * ball在x轴的休眠位置
     */
    private var mSleepX: Int = 0

    /**
     * 是否休眠
     */
    private var sleep: Boolean = false

    private var mLayoutChanged: Boolean = false

    /**
     * Starts a gesture. Both anchor points take the down coordinates so the first move step is
     * measured from here, the gesture counts as a click for now, and the timestamp starts the 150
     * ms window used by touchMove and touchUp.
     */
    private fun touchDown(x: Int, y: Int) {
        mDownX = x
        mDownY = y
        mLastX = x
        mLastY = y

        isClick = true
        mLastTouchTime = Date().time

    }

    /**
     * mMoveX/Y are the total displacement from the down point and decide click cancellation;
     * distanceX/Y are the step since the previous move and are what actually moves the toolbar.
     */
    private fun touchMove(x: Int, y: Int) {
        val mMoveX = x - mDownX
        val mMoveY = y - mDownY
        val distanceX = x - mLastX
        val distanceY = y - mLastY

        // Once either axis exceeds the slop, this gesture can no longer be a click. For example,
        // with a slop of 8, a total drift of 9 px on x cancels it even if the finger later
        // returns.
        if (Math.abs(mMoveX) > mTouchSlop || Math.abs(mMoveY) > mTouchSlop) {
            isClick = false
        }

        // The last position is updated even before the 150 ms hold has passed, so steps made
        // during the hold are dropped rather than applied later.
        mLastX = x
        mLastY = y

        // Dragging starts only 150 ms after the down event, so quick taps never move the toolbar.
        if (Date().time - mLastTouchTime > 150) {
            onMove(distanceX, distanceY)
        }
    }



    /**
     * Samples velocity from the tracker that the touch listener fed on every event, then releases
     * that tracker.
     */
    private fun touchUp(x: Int, y: Int) {
        mVelocity.computeCurrentVelocity()
        mVelocityX = mVelocity.xVelocity.toInt()
        mVelocityY = mVelocity.yVelocity.toInt()
        mVelocity.releaseVelocityTracker()

        // A click needs the slop never to have been crossed and a release within 150 ms of down. x
        // and y are toolbar-local here, which is what onClick compares against child widths.
        if (isClick && Date().time - mLastTouchTime < 150) {
            onClick(x, y)
        }

        // Velocity is cleared right after sampling, so no later edge snap sees the fling of a
        // finished gesture.
        mVelocityX = 0
        mVelocityY = 0
    }

    /**
     * Maps the tap's x to a toolbar slot by summing child widths from the left. For example, with
     * three 100 px items, x=150 falls in the second slot and undoes, x=250 clears, and any x from
     * 300 on hides the settings sheet.
     */
    private fun onClick(x: Int, y: Int) {
        if (x < penImageView.width) {
            setupSettingDialogShow(true)
        } else if (x < (penImageView.width + redoImageView.width)) {
            drawBoardView.undo()
        } else if (x < (penImageView.width + redoImageView.width + resetImageView.width)) {
            drawBoardView.clear()
        } else {
            setupSettingDialogShow(false)
        }
    }

    /**
     * Snaps fully on-screen at the nearer edge, judged against screenW/2 - w/2, and clears sleep.
     * For example, screenW 1080 and w 200 give a threshold of 440, so x=300 goes to 0 and x=500
     * goes to 880.
     */
    private fun wakeUp() {
        val screenW = context.getAppScreenWidth()
        val w = width

        var mDestX = if (mLayoutParams.x < (screenW / 2 - w / 2)) {
            // 左移
            0
        } else {
            screenW - w
        }

        sleep = false
        moveToX(true, mDestX)
    }

    /**
     * Picks the left or right edge with the same center threshold as wakeUp, then decides between
     * resting fully visible and tucking half off-screen (sleep).
     */
    private fun moveToEdge(smooth: Boolean, forceSleep: Boolean) {
        val screenW = context.getAppScreenWidth()
        val w = width

        var mDestX = 0
        val minVelocity = mVelocity.minVelocity

        if (mLayoutParams.x < (screenW / 2 - w / 2)) {
            // 向左移
            if (forceSleep || (Math.abs(mVelocityX) > minVelocity && mVelocityX < 0)
                    || mLayoutParams.x < 0) {
                // 缩进到左边
                sleep = true
                // Half the width goes off-screen: w=200 gives x=-100.
                mDestX = 0 - w / 2
            } else {
                sleep = false
                mDestX = 0
            }
        } else {
            // 向右移
            if (forceSleep || (Math.abs(mVelocityX) > minVelocity && mVelocityX > 0)
                    || mLayoutParams.x > screenW - w) {
                // 缩进到右边
                sleep = true
                // For example, screenW 1080 and w 200 give 980, leaving 100 px visible.
                mDestX = screenW - w / 2
            } else {
                sleep = false
                mDestX = screenW - w
            }
        }
        // mSleepX is updated only when tucking; otherwise it keeps its previous value.
        if (sleep) {
            mSleepX = mDestX
        }

        moveToX(smooth, mDestX)
    }


    /**
     * The vertical correction is a delta that pulls y back into [0, screenH - statusH - h]. y=-30
     * gives +30. With screenH 1920, statusH 60, h 200 and y 1700, the limit is 1660, giving -40.
     * In the non-smooth path both deltas go to onMove, which shifts the toolbar margins rather
     * than mLayoutParams.
     */
    private fun moveToX(smooth: Boolean, destX: Int) {
        val screenH = context.getAppScreenHeight()
        val statusH = context.getStatusBarHeight()

        val h = height

        var mDestY = 0

        if (mLayoutParams.y < 0) {
            mDestY = 0 - mLayoutParams.y
        } else if (mLayoutParams.y > screenH - statusH - h) {
            mDestY = screenH - statusH - h - mLayoutParams.y
        }

        if (smooth) {
            val duration = getScrollDuration(Math.abs(destX - mLayoutParams.x))
        } else {
            onMove(destX - mLayoutParams.x, mDestY)
        }
    }

    /**
     * After every layout pass, reports the window params position to floatManager, so floatballX/Y
     * track mLayoutParams and not the toolbar margins.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        floatManager.floatballX = mLayoutParams.x
        floatManager.floatballY = mLayoutParams.y
    }

    /**
     * Moves the toolbar inside this overlay by adding the deltas to its current left and top
     * margins, and resets the right and bottom margins to 0. The cast holds because init and
     * onOrientationChanged give optLayoutView FrameLayout params.
     */
    private fun onMove(deltaX: Int, deltaY: Int) {
        val leftMargin = (optLayoutView.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val topMargin = (optLayoutView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0

        val params = optLayoutView.layoutParams as FrameLayout.LayoutParams
        params.setMargins(leftMargin + deltaX, topMargin + deltaY, 0, 0)
        optLayoutView.layoutParams = params
    }

    /**
     * Converts absolute last and current coordinates into a delta: (10,20) to (15,18) moves by
     * (5,-2).
     */
    override fun onMove(lastX: Int, lastY: Int, curX: Int, curY: Int) {
        onMove(curX - lastX, curY - lastY)
    }

    /**
     * Linear at 250 ms per 800 px: 400 px gives 125 ms, and 0 gives 0.
     */
    private fun getScrollDuration(distance: Int): Int {
        return (250 * (distance.toFloat() / 800f)).toInt()
    }

    /**
     * Schedules the runnable on this view's message queue for ICarrier callers.
     */
    override fun postAction(runnable: Runnable): Boolean {
        return this.post(runnable)
    }

    override fun removeActionCallbacks(action: Runnable): Boolean {
        return this.removeCallbacks(action)
    }

    override fun onDone() {
    }

    /**
     * Forwards the change to floatManager, then snaps to an edge without animation, using position
     * alone because velocity is zero outside touchUp.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        mLayoutChanged = true
        floatManager.onConfigurationChanged(newConfig)

        moveToEdge(false, false)
    }

    /**
     * Keeps the view from being added twice or removed when not added.
     */
    private var isAdded: Boolean = false

    /**
     * Attach to Window
     */
    fun attachToWindow(manager: WindowManager) {
        // The manager is stored even when the view is already added, so later updateViewLayout
        // calls use the latest one.
        this.windowManager = manager
        if (!isAdded) {
            manager.addView(this, mLayoutParams)
            isAdded = true
        }
    }

    /**
     * Detach from window
     */
    fun detachToWindow(manager: WindowManager) {
        // Replaces the stored manager before removing, so removal goes through the manager passed
        // in.
        this.windowManager = manager
        if (isAdded) {
            // With an Activity context the view is removed synchronously by removeViewImmediate;
            // other contexts use removeView.
            if (context is Activity) {
                windowManager?.removeViewImmediate(this)
            } else {
                windowManager?.removeView(this)
            }
            isAdded = false
        }
    }

    /**
     * Moves the whole overlay window, unlike onMove, which moves only the toolbar inside it.
     */
    private fun onLocation(x: Int, y: Int) {
        mLayoutParams.x = x
        mLayoutParams.y = y
        windowManager?.updateViewLayout(this, mLayoutParams)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }


    lateinit var optLayoutView:View
    lateinit var  penImageView:TextView
    lateinit var  redoImageView:TextView
    lateinit var  resetImageView:TextView
    lateinit var  closeImageView:TextView

    lateinit var drawBoardView: DrawBoardView

    lateinit var  sheetLayout:View
    lateinit var  sheetContentLayout:View
    lateinit var  rangeSeekBar:RangeSeekBar
    lateinit var  penSizeView:TextView

    /**
     * Starting brush color; init applies it to drawBoardView and brushSettingComfirm applies it
     * again.
     */
    var drawColor = Color.parseColor("#FF4F4F")
    /**
     * Read by setupSettingDialogShow, which compares each entry's color with the board's paint
     * color to pick the ring to show.
     */
    val colorsChooseViews = ArrayList<BrushColorSelectViews>()

    /**
     * Returns a function that takes a row layout; init calls one such function per color on the
     * color row as that row is built.
     */
    fun makeColorItemView(colorVal:Int): (_LinearLayout) -> Unit{
        return FloatBrushViewMakeColorItemViewClosure(colorVal, this)
    }

    /**
     * Children are added in the order board, toolbar, sheet. In a FrameLayout later children draw
     * on top and receive touches first, so the sheet covers both and the toolbar sits above the
     * board.
     */
    init {
        this.setBackgroundColor(Color.TRANSPARENT)

        mLayoutParams.width = context.w(1f)
        mLayoutParams.height = context.h(1f)

        drawBoardView = DrawBoardView(context)
        drawBoardView.paintColor = drawColor
        drawBoardView.lineStrokeWidth = 10f
        // Both sides use the larger of the two measures, so the board is square.
        val drawBoardLp = FrameLayout.LayoutParams(Math.max(context.w(1f), context.h(1f)), Math.max(context.w(1f), context.h(1f)))
        drawBoardLp.margin = 0
        drawBoardView.layoutParams = drawBoardLp
        this.addView(drawBoardView)

        optLayoutView = ctx.UI {   linearLayout {
            this.backgroundResource = R.drawable.brush_opt_bg
            this.isFocusable = true
            this.isFocusableInTouchMode = true
            // Returns true for every event so the toolbar receives the whole gesture. Dragging
            // uses raw screen coordinates so deltas stay stable while the toolbar itself moves.
            this.setOnTouchListener { v, event ->
                val action = event.action
                val x = event.rawX.toInt()
                val y = event.rawY.toInt()

                mVelocity.acquireVelocityTracker(event)

                when (action) {
                    MotionEvent.ACTION_DOWN -> {

                        touchDown(x, y)
                    }
                    MotionEvent.ACTION_MOVE -> {

                        touchMove(x, y)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                        // Up passes view-local coordinates because onClick compares x against
                        // child widths inside the toolbar.
                        touchUp(event.x.toInt(), event.y.toInt())
                    }
                }
                true
            }
            penImageView = textView {
                iconAboveWord(R.drawable.brush_pen_icon, "画笔")
                }.lparams(width = matchParent, height = matchParent,weight = 1f)

            redoImageView = textView {
                iconAboveWord(R.drawable.brush_redo_icon, "撤销")
            }.lparams(width = matchParent, height = matchParent,weight = 1f)

            resetImageView = textView {
                iconAboveWord(R.drawable.brush_clear_icon, "清除")

            }.lparams(width = matchParent, height = matchParent,weight = 1f)

            // One-pixel divider between the action items and the close item.
            view {
                backgroundColor = Color.parseColor("#40ffffff")
            }.lparams(width = 1, height = matchParent) {
                verticalMargin = context.w(0.025f)
            }

            closeImageView = textView {
                iconAboveWord(R.drawable.brush_close_icon, "关闭")

                // Closing hides the brush detail through floatManager and also wipes the drawing.
                onMyClick {
                    floatManager.hideBrushDetail()
                    drawBoardView.clear()
                }

            }.lparams(width = matchParent, height = matchParent, weight = 1f)

        } }.view

        // Initial toolbar size and offset; onMove and onOrientationChanged later change these
        // margins.
        optLayoutView.layoutParams = FrameLayout.LayoutParams(context.w(0.5f), context.w(0.12f)).apply {
            this.leftMargin = context.w(0.05f)
            this.topMargin = context.h(0.04f)
        }


        this.addView(optLayoutView)

        // Full-size transparent backdrop; tapping outside the content hides the sheet.
        sheetLayout = ctx.UI { relativeLayout {
            this.backgroundColor = Color.parseColor("#00000000")

            onMyClick {
                setupSettingDialogShow(false)
            }

            sheetContentLayout = verticalLayout {
                this.backgroundResource = R.drawable.record_sound_action_bg
                this.layoutParams = viewGroupLP(context.w(1f), 347.h(context))

                relativeLayout {
                    this.gravity = Gravity.CENTER_VERTICAL
                    textView {
                        iconAboveWord(R.drawable.sheet_dialog_close, "关闭")


                        onMyClick {
                            setupSettingDialogShow(false)
                        }
                    }.lparams{
                        this.rightMargin = 22.w(context)
                        this.alignParentRight()
                    }

                    textView {
                        this.text = "画笔设置"
                        this.textColor = Color.WHITE
                        this.textSize = 18f
                        this.gravity = Gravity.CENTER
                    }.lparams(width = matchParent, height = wrapContent){
                        this.centerInParent()
                    }
                }.lparams(width = matchParent, height = wrapContent){
                    this.topMargin = 21.h(context)
                }

                verticalLayout {
                    this.backgroundResource = R.drawable.fr_record_sheet_inner_bg
                    this.gravity = Gravity.LEFT

                    textView {
                        this.text = "画笔颜色"
                        this.textColor = Color.WHITE
                        this.textSize = 16f
                        this.gravity = Gravity.CENTER
                    }.lparams{
                        this.topMargin = 20.h(context)
                        this.leftMargin = 15.w(context)
                    }

                    // Cleared before the color row is built so the list does not keep entries from
                    // a previous build.
                    colorsChooseViews.clear()
                    linearLayout {
                        makeColorItemView(Color.parseColor("#444444"))(this)
                        makeColorItemView(Color.parseColor("#009CF6"))(this)
                        makeColorItemView(Color.parseColor("#FF4F4F"))(this)
                        makeColorItemView(Color.parseColor("#F5A623"))(this)
                        makeColorItemView(Color.parseColor("#50E3C2"))(this)
                        makeColorItemView(Color.parseColor("#B8E986"))(this)
                        makeColorItemView(Color.parseColor("#F0F0F0"))(this)
                        makeColorItemView(Color.parseColor("#FFFFFF"))(this)
                    }.lparams(width = matchParent, height = wrapContent){
                        this.topMargin = 20.w(context)
                        this.bottomMargin = 30.w(context)
                    }

                    view {
                        backgroundColor = 0x30FFFFFF
                    }.lparams(width = matchParent, height = 1)

                    textView(){
                        text = "画笔大小"
                        textColor = Color.WHITE
                        textSize = 16f
                    }.lparams{
                        topMargin = 20.h(context)
                        leftMargin = 15.w(context)
                    }

                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL

                        // Range 1 to 24 with a start value of 10, which matches the board's
                        // initial stroke width and the penSizeView text.
                        ankoView({ RangeSeekBar(it) }, theme = 0) {
                            this.setProgressDefaultColor(Color.parseColor("#60F4F5F8"))
                            this.setProgressColor(Color.parseColor("#0079FF"))
                            this.setProgress(10f)
                            this.setRange(1f, 24f)
                            this.setSeekBarMode(1)
                            this.leftSeekBar.setThumbDrawableId(R.drawable.seekbar_thumb)
                            this.leftSeekBar.setThumbWidth(18.w(context))
                            this.leftSeekBar.setThumbHeight(18.w(context))
                            this.setOnRangeChangedListener(object: OnRangeChangedListener {
                                // Each reported change updates the label and applies the width to
                                // the board at once, whether or not it came from the user.
                                override fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                                    penSizeView.text = leftValue.toInt().toString()
                                    drawBoardView.lineStrokeWidth = leftValue
                                }

                                override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                                }

                                override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                                }

                            })
                        }.lparams(width = wrapContent, height = wrapContent, weight = 1f){

                        }.apply { rangeSeekBar = this }

                       penSizeView = textView {
                            this.text = "10"
                            this.textColor = Color.WHITE.withAlpha(100)
                            this.textSize = 14f
                            this.gravity = Gravity.CENTER
                        }.lparams{
                            this.leftMargin = 5.w(context)
                            this.bottomMargin = 6.w(context)
                        }

                    }.lparams(width = matchParent, height = wrapContent){
                        this.leftMargin = 15.w(context)
                        this.rightMargin = 15.w(context)
                        this.topMargin = 20.w(context)
                        this.bottomMargin = 25.w(context)
                    }

                }.lparams(width = matchParent, height = wrapContent){
                    this.horizontalMargin = 16.w(context)
                    this.verticalMargin = 24.h(context)
                }

            }.lparams(width = matchParent, height = wrapContent){
                this.alignParentBottom()
                this.alignParentLeft()
            }

        } }.view

        sheetLayout.layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)

        this.addView(sheetLayout)

        // Starts hidden; setupSettingDialogShow(true) reveals it.
        sheetLayout.visibility = View.GONE

    }

    /**
     * Resizes the window to the given size, then in the uiThread block moves the toolbar to 8% of
     * each dimension and lays out the sheet content again.
     */
    fun onOrientationChanged(trueWidth: Int, trueHeight: Int) {
        mLayoutParams.width = trueWidth
        mLayoutParams.height = trueHeight
        windowManager?.updateViewLayout(this, mLayoutParams)

        uiThread(1000) {
            (optLayoutView.layoutParams as FrameLayout.LayoutParams).apply {
                // For example, 1920x1080 gives a left margin of 153 and a top margin of 86.
                this.leftMargin = (trueWidth*0.08f).toInt()
                this.topMargin = (trueHeight*0.08f).toInt()
            }.let {
                optLayoutView.layoutParams = it
            }

            // Landscape puts the sheet content at the top center and portrait puts it at the
            // bottom left; both use the shorter side as the width.
            if(trueWidth>trueHeight){
                RelativeLayout.LayoutParams(Math.min(trueWidth, trueHeight), wrapContent).apply {
                    this.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    this.addRule(RelativeLayout.CENTER_HORIZONTAL)

                }.let {
                    sheetContentLayout.layoutParams = it
                }
            }else{
                RelativeLayout.LayoutParams(Math.min(trueWidth, trueHeight), wrapContent).apply {
                    this.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    this.addRule(RelativeLayout.ALIGN_PARENT_LEFT)

                }.let {
                    sheetContentLayout.layoutParams = it
                }
            }


            this.invalidate()
        }
    }

    /**
     * Showing disables drawing, syncs the seek bar to the board's width and shows the ring only on
     * the color equal to the paint color; if no color matches, every ring stays hidden. Hiding
     * re-enables drawing at once but sets the sheet to GONE only when the out animation ends, so
     * the animation stays visible.
     */
    fun setupSettingDialogShow(isShow:Boolean){
        if(isShow){
            drawBoardView.setDrawEnabled(false)
            sheetLayout.visibility = View.VISIBLE
            penImageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.brush_pen_pre_icon, 0, 0)
            rangeSeekBar.setProgress(drawBoardView.lineStrokeWidth)

            colorsChooseViews.forEach {
                if(it.color == drawBoardView.paintColor){
                    it.innerRing.visibility = View.VISIBLE
                    it.outerRing.visibility = View.VISIBLE
                }else{
                    it.innerRing.visibility = View.INVISIBLE
                    it.outerRing.visibility = View.INVISIBLE
                }
            }
            val dialogInAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_sheet_in)
            sheetContentLayout.startAnimation(dialogInAnim)

        }else{
            drawBoardView.setDrawEnabled(true)
            penImageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.brush_pen_icon, 0, 0)
            val dialogOutAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_sheet_out)
            dialogOutAnim.setAnimationListener(object: Animation.AnimationListener{
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    sheetLayout.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
            sheetContentLayout.startAnimation(dialogOutAnim)
        }
    }

    /**
     * Hides the sheet, then copies drawColor and the seek bar's left value into the board.
     */
    fun brushSettingComfirm(){
        setupSettingDialogShow(false)

        drawBoardView.paintColor = drawColor

        drawBoardView.lineStrokeWidth  = rangeSeekBar.leftSeekBar.progress
    }

}

/**
 * Creates a RangeSeekBar, runs [init] on it and adds it to this view manager.
 */
public inline fun ViewManager.rangeSeekBar(init: RangeSeekBar.() -> Unit): RangeSeekBar {
    // Theme 0 applies no theme override to the created view.
    return ankoView({ RangeSeekBar(it) }, 0, init)
}
