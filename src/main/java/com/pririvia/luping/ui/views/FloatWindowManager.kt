/*
 * Manages the recording app's floating overlay: a control ball, an expandable menu, a countdown
 * label, a front-camera preview and a brush panel, each added to or removed from the
 * WindowManager. Recording-service callbacks move a shared FloatUIState, and that state decides
 * which items the menu builds each time the ball is clicked. Menu taps either go to
 * mActionListener or toggle the camera and brush views. Most show and hide entry points return
 * early without a MainActivity instance or without overlay permission. A device-orientation
 * listener pushes new screen bounds to whichever views are visible.
 */
package com.pririvia.luping.ui.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.SensorManager
import android.os.CountDownTimer
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.WindowManager

import androidx.core.app.ActivityCompat

import com.pririvia.luping.MainActivity
import com.pririvia.luping.R
import com.pririvia.luping.presenter.DeviceDao
import com.pririvia.luping.presenter.QmMethodChannel
import com.pririvia.luping.tools.getStatusBarHeight
import com.pririvia.luping.tools.resDrawable
import com.pririvia.luping.tools.uiThread
import com.pririvia.luping.ui.service.QmRecordService
import com.pririvia.luping.ui.views.menu.FloatMenu
import com.pririvia.luping.ui.views.menu.QmMenuItem

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min

import org.jetbrains.anko.dip

/**
 * Receives recording lifecycle callbacks from QmRecordService and coordinates every floating view,
 * which are all created once here with this manager as their callback owner.
 */
class FloatWindowManager(private val ctx: Context) : QmRecordService.RecordUICallback, IRotationWatcher {

    private val floatControlView: FloatControlBallView = FloatControlBallView(ctx, this)
    private var menuView: FloatMenu = FloatMenu(ctx, this)
    /**
     * The countdown label is sized at 200 dp, converted to pixels for the current display density.
     */
    private val countDownView: CountDownView = CountDownView(ctx, ctx.dip(200), this)
    private val floatCameraView: FloatCameraView = FloatCameraView(ctx, this)
    private val floatBrushView: FloatBrushView = FloatBrushView(ctx, this)

    /**
     * Read once in init from the context and not refreshed on configuration changes.
     */
    var statusbarHeight: Int = 0
    /**
     * True while the control ball is meant to be on screen; it gates orientation updates to the
     * ball and makes repeated show or hide calls do nothing.
     */
    var isShowing: Boolean = false
    /**
     * Whether the camera preview is shown; it also picks the face menu icon and, through
     * faceLabel, the face item's text.
     */
    var isShowFaceCamera: AtomicBoolean = AtomicBoolean(false)
    // 人像开关的文字：菜单与通知共用
    val faceLabel: String
        get() = if (isShowFaceCamera.get()) "关闭人像" else "打开人像"
    /**
     * Not read anywhere in this class; the brush menu item checks isShowBrushDetail and the
     * isOpenCanvas parameter.
     */
    var isShowBrush: AtomicBoolean = AtomicBoolean(false)
    /**
     * True while the brush panel is attached; it guards showBrushDetail and hideBrushDetail
     * against attaching or detaching twice.
     */
    var isShowBrushDetail: AtomicBoolean = AtomicBoolean(false)
    /**
     * Receives the start, pause, resume, stop, home and screenshot menu actions; when it is null,
     * those taps do nothing.
     */
    var mActionListener: FloatActionListener? = null

    /**
     * Rebuilt from uiState on every ball click, so it always matches the latest recording state.
     */
    private val menuItems: ArrayList<QmMenuItem> = ArrayList()
    private val windowManager: WindowManager? = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

    var screenWidth: Int = 0
    var screenHeight: Int = 0
    var floatballX: Int = 0
    var floatballY: Int = 0

    /**
     * Non-null only while a countdown runs, which is how showCountDown refuses to start a second
     * one.
     */
    private var mCountTimer: CountDownTimer? = null
    /**
     * Presentation timestamp, in microseconds, of the last ball-text update, used to limit updates
     * to about one per second.
     */
    private var lastUpdatePTS: Long = 0

    init {
        statusbarHeight = ctx.getStatusBarHeight()
        computeScreenSize()
    }

    /**
     * Changed only through setUiState, which keeps the control ball's own uiState in step with
     * this one.
     */
    private var uiState: FloatUIState = FloatUIState.INITIAL

    private var mOrientationListener: OrientationEventListener? = null

    /**
     * Creates a listener that reacts only when the display rotation value actually changes, not on
     * every sensor reading. It is enabled and kept only if the device can detect orientation;
     * otherwise mOrientationListener stays as it was.
     */
    fun startOrientationListener() {
        val mListener = object : OrientationEventListener(ctx, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                val display = windowManager?.defaultDisplay
                val rotation = display?.rotation
                // A null display also counts as a change, because null never equals the stored
                // Int.
                if (rotation != lastCameraRotation) {
                    val screenWidth = ctx.resources.displayMetrics.widthPixels
                    val screenHeight = ctx.resources.displayMetrics.heightPixels
                    var minValue = 0
                    var maxValue = 0
                    //横竖屏用不同的屏幕宽高值
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                        // In rotations 90 and 270 minValue takes the larger side. For example,
                        // with widthPixels 2340 and heightPixels 1080 at ROTATION_90, minValue is
                        // 2340 and maxValue is 1080; at ROTATION_0 they would be 1080 and 2340.
                        minValue = max(screenWidth, screenHeight)
                        maxValue = min(screenWidth, screenHeight)
                    } else {
                        minValue = min(screenWidth, screenHeight)
                        maxValue = max(screenWidth, screenHeight)
                    }
                    // The camera preview is reopened on each rotation change while it is shown.
                    if (isShowFaceCamera.get()) {
                        floatCameraView.reOpenCameraFace()
                    }
                    if (isShowing) {
                        floatControlView.onOrientationChanged(minValue, maxValue)
                    }

                    // Saving the new rotation stops later sensor readings at the same rotation
                    // from running this block again; a null rotation keeps the previous value.
                    lastCameraRotation = rotation ?: lastCameraRotation
                    if (isShowBrushDetail.get()) {
                        floatBrushView.onOrientationChanged(minValue, maxValue)
                    }
                }
            }

        }
        if (mListener.canDetectOrientation()) {
            mListener.enable()
            mOrientationListener = mListener
        }
    }

    /**
     * Disabling and then clearing the reference means a later startOrientationListener call
     * registers a new listener.
     */
    fun stopOrientationListener() {
        mOrientationListener?.disable()
        mOrientationListener = null
    }

    /**
     * Also set in showCameraFace, so a change is measured against the rotation at the time the
     * camera was opened.
     */
    private var lastCameraRotation = 0

    fun watchRotationReflect() {
    }

    fun getBallSize(): Int {
        return floatControlView.size
    }

    /**
     * Guard order matters: activity, then overlay permission, then the global float switch, then
     * isShowing. Any failed guard returns before the state changes.
     */
    fun showFloatControlBallView() {
        if (MainActivity.getInstance() == null) {
            return
        }

        // A null DeviceDao.instance makes this comparison false, so it does not block.
        if (DeviceDao.instance?.floatPermission(MainActivity.getInstance()!!) == false) {
            return
        }


        //浮球总开关关闭
        if (!QmMethodChannel.getInstance().obtainParams().isShowRecordFloatView) {
            return
        }

        if (isShowing) {
            return
        }
        // The flag is set before the WindowManager check, so with no WindowManager the ball counts
        // as showing but is never attached.
        isShowing = true

        if (windowManager == null) {
            return
        }
        floatControlView.visibility = View.VISIBLE
        floatControlView.attachToWindow(windowManager)
        // Any open menu is taken down so the ball appears without it.
        menuView.detachFromWindow(windowManager)
    }

    /**
     * Mirrors showFloatControlBallView: clears isShowing, hides and detaches the ball, and also
     * removes the menu.
     */
    fun hideFloatControlBallView() {
        if (MainActivity.getInstance() == null) {
            return
        }

        if (DeviceDao.instance?.floatPermission(MainActivity.getInstance()!!) == false) {
            return
        }

        if (!isShowing) {
            return
        }

        isShowing = false
        if (windowManager == null) {
            return
        }
        floatControlView.visibility = View.GONE
        floatControlView.detachToWindow(windowManager)
        menuView.detachFromWindow(windowManager)
    }

    /**
     * Attaches the brush panel at most once; the flag is set even if the WindowManager is null.
     */
    fun showBrushDetail() {
        if (isShowBrushDetail.get()) {
            return
        }
        windowManager?.let { floatBrushView.attachToWindow(it) }
        isShowBrushDetail.set(true)
    }

    fun hideBrushDetail() {
        if (!isShowBrushDetail.get()) {
            return
        }
        windowManager?.let { floatBrushView.detachToWindow(it) }
        isShowBrushDetail.set(false)
    }

    /**
     * Shows the front-camera preview after the activity, overlay-permission and already-shown
     * checks, and only when the CAMERA permission is already granted.
     */
    fun showCameraFace() {

        if (MainActivity.getInstance() == null) {
            return
        }

        if (DeviceDao.instance?.floatPermission(MainActivity.getInstance()!!) == false) {
            return
        }

        if (isShowFaceCamera.get()) {
            return
        }
        // 没有相机权限时通过MainActivity请求
        if (ActivityCompat.checkSelfPermission(
                ctx,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is made through MainActivity with QmMethodChannel.CAMERA_REQUEST_CODE,
            // and this call returns without showing anything, so the preview must be shown again
            // once permission is granted.
            ActivityCompat.requestPermissions(
                MainActivity.getInstance()!!,
                arrayOf(Manifest.permission.CAMERA),
                QmMethodChannel.CAMERA_REQUEST_CODE
            )
            return
        }

        // The view is attached right away, but the preview is started and the flag set inside the
        // uiThread block.
        windowManager?.let {
            floatCameraView.attachToWindow(it)
        }
        uiThread {
            floatCameraView.showCameraFace()
            isShowFaceCamera.set(true)
            val intent = Intent()
            // The FACE_SWTICH_ACTION broadcast lets other components, such as a notification using
            // faceLabel, update their face toggle.
            intent.action = FACE_SWTICH_ACTION
            ctx.sendBroadcast(intent)
            // Records the current rotation so the orientation listener reopens the camera only
            // after a real rotation change.
            lastCameraRotation = windowManager?.defaultDisplay?.rotation ?: lastCameraRotation
        }
    }

    fun hideCameraFace() {

        if (MainActivity.getInstance() == null) {
            return
        }

        if (DeviceDao.instance?.floatPermission(MainActivity.getInstance()!!) == false) {
            return
        }

        if (!isShowFaceCamera.get()) {
            return
        }
        windowManager?.let {
            floatCameraView.detachToWindow(it)
        }
        uiThread {
            floatCameraView.hideCameraFace()
            isShowFaceCamera.set(false)
            val intent = Intent()
            intent.action = FACE_SWTICH_ACTION
            ctx.sendBroadcast(intent)
        }
    }

    /**
     * A ball click rebuilds the menu for the current uiState and attaches it only when there is at
     * least one item; in WATTING the list is empty, so nothing opens.
     */
    fun onBallViewClick() {
        if (windowManager == null) {
            return
        }
        inflateMenuItem()
        if (menuItems.isEmpty()) {
            return
        }
        menuView.attachToWindow(windowManager)
    }

    /**
     * Runs a one-time countdown of delayTime seconds. The ball is hidden and the countdown label
     * shown during it, then the ball comes back and endCallback runs.
     */
    fun showCountDown(
        delayTime: Int,
        cutdownCallback: ((msg: String) -> Unit)? = null,
        endCallback: (() -> Unit)? = null
    ) {
        // A call made while a countdown is running is ignored, and its callbacks never run.
        if (mCountTimer != null) {
            return
        }

        if (MainActivity.getInstance() == null) {
            return
        }

        // Without overlay permission the countdown is skipped, but endCallback still runs so the
        // caller can go on right away.
        if (DeviceDao.instance?.floatPermission(MainActivity.getInstance()!!) == false) {
            endCallback?.invoke()
            return
        }

        hideFloatControlBallView()
        countDownView.text = delayTime.toString()
        windowManager?.let {
            countDownView.attachToWindow(it)
        }
        // The timer ticks once per second over delayTime × 1000 ms; for example, delayTime 3 gives
        // 3000 ms.
        mCountTimer = object : CountDownTimer(delayTime * 1000L, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds. For example, 2400 ms left gives (2400 + 999) / 1000
                // = 3, so the label reads 3 until a full second has passed.
                val cutText = "${(millisUntilFinished + 999) / 1000}"
                countDownView.text = cutText
                cutdownCallback?.invoke(cutText)
            }

            override fun onFinish() {
                if (windowManager != null) {
                    countDownView.detachFromWindow(windowManager)
                }
                showFloatControlBallView()
                endCallback?.invoke()
                // Clearing the timer last lets a new countdown start only after the ball is back
                // and endCallback has run.
                mCountTimer = null
            }


        }
        mCountTimer?.start()
    }

    /**
     * Collapses the menu and tells the ball it is no longer expanded, so the two views stay in
     * step.
     */
    fun closeMenu() {
        menuView.closeMenu()
        floatControlView.setupMenuExpand(false)
    }

    /**
     * Makes the ball visible and removes the menu after a layout change. It does not change
     * isShowing.
     */
    fun reset() {
        if (MainActivity.getInstance() == null) {
            return
        }

        if (DeviceDao.instance?.floatPermission(MainActivity.getInstance()!!) == false) {
            return
        }

        floatControlView.visibility = View.VISIBLE
        floatControlView.postSleepRunnable()

        if (windowManager != null) {
            menuView.detachFromWindow(windowManager)
        }
    }

    /**
     * uiState is only ever changed here, so the manager and the ball never disagree.
     */
    private fun setUiState(state: FloatUIState) {
        uiState = state
        floatControlView.uiState = state
    }

    /**
     * Clears the list and the menu's item views before adding the new items, so items from an
     * earlier state never remain.
     */
    private fun inflateMenuItem() {
        menuItems.clear()
        menuItems.addAll(getMenuItemsByState(uiState))
        menuView.removeAllItemViews()
        for (item in menuItems) {
            menuView.addItem(item)
        }
    }

    /**
     * Builds the menu items for a state. INITIAL gives face, start and home; RECORDING gives
     * pause, stop and home; PAUSED gives resume, stop and home; WATTING gives none. Brush and
     * screenshot items may then be appended.
     */
    private fun getMenuItemsByState(stateFloat: FloatUIState): MutableList<QmMenuItem> {
        val items: MutableList<QmMenuItem> = mutableListOf()
        // The screenshot item depends on the isShowScreenShot parameter, read fresh each time the
        // menu is built.
        val isOpen = QmMethodChannel.getInstance().obtainParams().isShowScreenShot
        val faceBitmap = if (isShowFaceCamera.get()) R.drawable.common_icon_face_close else R.drawable.common_icon_face_open
        // The face item's icon and label are chosen from the camera flag at build time, so they
        // show what a tap will do.
        val faceMenu = QmMenuItem(ctx.resDrawable(faceBitmap)!!, faceLabel, R.drawable.bg_float_button, {
            if (isShowFaceCamera.get()) {
                hideCameraFace()
            } else {
                showCameraFace()
            }
        })
        val homeMenu = QmMenuItem(ctx.resDrawable(R.drawable.common_icon_home)!!, "首页", R.drawable.bg_float_button) {
            mActionListener?.onHome()
        }
        val startMenu = QmMenuItem(ctx.resDrawable(R.drawable.common_icon_recording)!!, "开始", R.drawable.bg_float_button) {
            mActionListener?.onStart()
        }
        val stopMenu = QmMenuItem(ctx.resDrawable(R.drawable.common_icon_stop)!!, "停止", R.drawable.bg_float_button) {
            mActionListener?.onStop()
        }
        // This local value from the isOpenCanvas parameter decides whether the brush item appears.
        val isShowBrush = QmMethodChannel.getInstance().obtainParams().isOpenCanvas

        when (stateFloat) {
            FloatUIState.INITIAL -> {
                items.add(faceMenu)
                items.add(startMenu)
                items.add(homeMenu)
            }
            FloatUIState.RECORDING -> {
                val pauseMenu = QmMenuItem(ctx.resDrawable(R.drawable.common_icon_pause)!!, "暂停", R.drawable.bg_float_button, {
                    mActionListener?.onPause()
                })
                items.add(pauseMenu)
                items.add(stopMenu)
                items.add(homeMenu)
            }
            FloatUIState.PAUSED -> {
                val resumeMenu = QmMenuItem(ctx.resDrawable(R.drawable.common_icon_recording)!!, "继续", R.drawable.bg_float_button, {
                    mActionListener?.onResume()
                })
                items.add(resumeMenu)
                items.add(stopMenu)
                items.add(homeMenu)
            }
            else -> {
            }
        }
        // The brush item is offered only during RECORDING or PAUSED. Its icon shows whether the
        // panel is open, and a tap toggles it.
        if (isShowBrush && (stateFloat == FloatUIState.RECORDING || stateFloat == FloatUIState.PAUSED)) {
            val brushIcon = if (isShowBrushDetail.get()) R.drawable.float_brush_pre_icon else R.drawable.float_brush_nor_icon
            items.add(QmMenuItem(ctx.resDrawable(brushIcon)!!, "画笔", R.drawable.bg_float_button) { if (isShowBrushDetail.get()) hideBrushDetail() else showBrushDetail() })
        }
        // The screenshot item is appended last, and never to an empty list, so in WATTING it
        // cannot appear on its own.
        if (isOpen && items.isNotEmpty()) {
            items.add(QmMenuItem(ctx.resDrawable(R.drawable.common_icon_screen_capture)!!, "截屏", R.drawable.bg_float_button, FloatWindowManagerGetMenuItemsByStateScreenShotMenuClosure(this)))
        }
        return items
    }

    /**
     * Removes the ball, menu, countdown and brush panel from the window without changing isShowing
     * or the brush flag. The camera preview is not detached here.
     */
    fun detachAll() {
        if (MainActivity.getInstance() == null) {
            return
        }

        if (DeviceDao.instance?.floatPermission(MainActivity.getInstance()!!) == false) {
            return
        }
        windowManager?.let {
            floatControlView.detachToWindow(it)
            menuView.detachFromWindow(it)
            countDownView.detachFromWindow(it)
            floatBrushView.detachToWindow(it)
        }
    }

    /**
     * With no WindowManager or display, the point stays at 0,0, so both sizes become 0.
     */
    private fun computeScreenSize() {
        val size = Point()
        windowManager?.defaultDisplay?.getSize(size)
        screenWidth = size.x
        screenHeight = size.y
    }

    /**
     * Recomputes the screen size and restores the ball and menu for the new configuration;
     * newConfig itself is not used.
     */
    fun onConfigurationChanged(newConfig: Configuration?) {
        computeScreenSize()
        reset()
    }

    /**
     * Entering RECORDING changes the next menu to pause, stop and home, and disables the camera
     * view's control action.
     */
    override fun onRecordStart() {
        setUiState(FloatUIState.RECORDING)
        floatCameraView.setupControlAction(false)
    }

    override fun onRecordPause() {
        setUiState(FloatUIState.PAUSED)
        floatCameraView.setupControlAction(true)
    }

    /**
     * In WATTING no menu items are built, so ball clicks open nothing until another state is set.
     */
    override fun onRecordWatting() {
        setUiState(FloatUIState.WATTING)
    }

    override fun onRecordResume() {
        setUiState(FloatUIState.RECORDING)
        floatCameraView.setupControlAction(false)
    }

    /**
     * Returns to INITIAL, resets the ball text to 00:00 and the main background, and resets
     * lastUpdatePTS so the next recording's first second updates at once.
     */
    override fun onRecordStop() {
        setUiState(FloatUIState.INITIAL)
        floatControlView.mCurrentText = "00:00"
        floatControlView.setBackgroundResource(R.drawable.bg_float_button_main)
        lastUpdatePTS = 0
        floatCameraView.setupControlAction(true)
    }

    override fun onRecordError(error: Throwable) {
        floatControlView.setBackgroundResource(R.drawable.bg_float_button_main)
        floatCameraView.setupControlAction(true)
    }

    /**
     * Called with the recording timestamp in microseconds. The ball text changes at most once per
     * second of recorded time, and the ball is attached only when the service reports overlay
     * permission, the float view is enabled and silence mode is off.
     */
    override fun onRecording(pts: Long) {
        // A timestamp lower than the last one is taken as a new baseline, so the next update comes
        // one second later rather than never.
        if (pts < lastUpdatePTS) {
            lastUpdatePTS = pts
        }
        // 1,000,000 µs is one second. For example, with lastUpdatePTS 2,000,000, the value
        // 2,500,000 is skipped and 3,000,000 updates the text.
        if (pts - lastUpdatePTS < 1000 * 1000L) {
            return
        }
        floatControlView.mCurrentText = formatPTS(pts)
        floatControlView.setBackgroundResource(R.drawable.float_control_empty)
        lastUpdatePTS = pts
        if (MainActivity.getInstance()?.recordService?.isFloatPermissionOpen == true && MainActivity.getInstance()?.recordService?.recordParams?.isShowRecordFloatView == true && MainActivity.getInstance()?.recordService?.recordParams?.isOpenSilenceMode != true) {
            windowManager?.let {
                floatControlView.attachToWindow(it)
            }
        }
        floatCameraView.setupControlAction(false)
    }

    /**
     * During a countdown the ball is detached and given the empty background; the msg text is not
     * used here.
     */
    override fun countdown(msg: String) {
        floatControlView.setBackgroundResource(R.drawable.float_control_empty)
        windowManager?.let {
            floatControlView.detachToWindow(it)
        }
        floatCameraView.setupControlAction(false)
    }

    /**
     * Turns microseconds into whole seconds and shows minutes and seconds. For example,
     * 125,000,000 µs is 125 s, giving 02:05. Minutes are not wrapped at 60.
     */
    private fun formatPTS(micro: Long): String {
        val mSeconds = micro / 1000 / 1000
        return String.format("%02d:%02d", mSeconds / 60, mSeconds % 60)
    }

    override fun onRotationChanged(rotation: Int) {
    }

    /**
     * Recording phases that decide which menu items getMenuItemsByState builds.
     */
    enum class FloatUIState {
        INITIAL,   // 初始状态
        RECORDING, // 录制状态
        PAUSED,     // 暂停状态
        WATTING //等待状态
    }

    /**
     * Implemented by the owner of this manager to carry out the menu actions; the screenshot
     * action goes through the closure class used in getMenuItemsByState.
     */
    interface FloatActionListener {
        fun onStart()
        fun onPause()
        fun onResume()
        fun onStop()
        fun onHome()
        fun onScreenShot()
    }

    companion object {
        /**
         * Broadcast action sent each time the camera preview is shown or hidden.
         */
        val FACE_SWTICH_ACTION = "face_switch_action"
    }
}
