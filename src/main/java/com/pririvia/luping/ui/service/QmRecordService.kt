/*
 * A bound and started Service that drives screen recording. startRecord runs the permission chain,
 * then the floating-window countdown, then fetches the MediaProjection and starts a
 * ScreenRecorder. Recorder callbacks are posted to the main thread, where changeState updates
 * mRecordState, informs QmMethodChannel and the floating window, and refreshes the foreground
 * notification. Notification buttons send intents back into onStartCommand, which reuses the
 * start, pause, resume, stop and home handlers of the floating menu. While recording, optional
 * watchers pause on calls or shakes and stop on screen off, and going back to INITIAL removes
 * them.
 */
package com.pririvia.luping.ui.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaCodecInfo
import android.media.projection.MediaProjection
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.alibaba.fastjson.JSON
import com.pririvia.luping.MainActivity
import com.pririvia.luping.NoAuthRecordCall
import com.pririvia.luping.R
import com.pririvia.luping.bo.DBRecordVideo
import com.pririvia.luping.bo.RecordParams
import com.pririvia.luping.presenter.QmMethodChannel
import com.pririvia.luping.presenter.perm.PermReqChain
import com.pririvia.luping.presenter.perm.RecordScreenPermManager
import com.pririvia.luping.presenter.record.AUDIO_AAC
import com.pririvia.luping.presenter.record.VIDEO_AVC
import com.pririvia.luping.presenter.record.media.AudioEncodeConfig
import com.pririvia.luping.presenter.record.media.RecordStateCallback
import com.pririvia.luping.presenter.record.media.RecorderConfig
import com.pririvia.luping.presenter.record.media.ScreenRecorder
import com.pririvia.luping.presenter.record.media.VideoEncodeConfig
import com.pririvia.luping.presenter.record.tasks.ScreenshotExecutor
import com.pririvia.luping.tools.AppNotificationManager
import com.pririvia.luping.tools.MetaInfo
import com.pririvia.luping.tools.RecordUtils
import com.pririvia.luping.tools.toAppSetting
import com.pririvia.luping.ui.act.RecordErrorAct
import com.pririvia.luping.ui.dialog.MicPermissionRequestDialog
import com.pririvia.luping.ui.views.FloatWindowManager
import kotlin.math.sqrt

/**
 * 录屏服务：权限 -> 倒计时 -> 录制，管理悬浮窗与前台通知
 */
class QmRecordService : Service(), FloatWindowManager.FloatActionListener {

    /**
     * Receives record state changes. QmMethodChannel and the floating window manager both
     * implement it and are called in that order.
     */
    interface RecordUICallback {
        fun onRecordStart()
        fun onRecordPause()
        fun onRecordResume()
        fun onRecordStop()
        fun onRecording(pts: Long)
        fun countdown(msg: String)
        fun onRecordError(error: Throwable)
        fun onRecordWatting()
    }

    /**
     * INITIAL is idle, either before a recording or after one ends or fails. WATTING follows
     * onWatting, which the call watcher triggers through wattingRecord, and the notification shows
     * it like PAUSED.
     */
    enum class RecordState {
        INITIAL, RECORDING, PAUSED, WATTING
    }

    /**
     * Returned by onBind so that bound clients can call this service's methods directly.
     */
    inner class RecordBinder : Binder() {
        val service: QmRecordService
            get() = this@QmRecordService
    }

    /**
     * changeState sets it on the main thread, and startRecord refuses to run unless it is INITIAL.
     */
    var mRecordState = RecordState.INITIAL
    lateinit var mFloatWindowManager: FloatWindowManager

    /**
     * Read from QmMethodChannel on each access, so changes made there apply to the next recording.
     */
    val recordParams: RecordParams
        get() = QmMethodChannel.getInstance().obtainParams()

    val isFloatPermissionOpen: Boolean
        get() = Settings.canDrawOverlays(this)

    var isServiceForegroundOpen = false
        private set

    /**
     * Main-thread handler that every recorder callback is posted through.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Set in startScreenRecorder and cleared by onStopped or onError. Together with mRecordState
     * it keeps startRecord from starting a second recorder.
     */
    private var mScreenRecorder: ScreenRecorder? = null
    /**
     * Updated in onStopped. stopRecord returns whatever it holds after asking the recorder to
     * stop.
     */
    private var mLastRecordPath = ""
    /**
     * Computed once on first use, so startForeground and every later notify target the same
     * notification.
     */
    private val mNotificationId by lazy {
        AppNotificationManager.mInstance.getNotificationId(getString(R.string.notification_id), false)
    }

    // 非会员时由 Dart 回调：回到主页面并打开购买
    private val mNoAuthCall = NoAuthRecordCall {
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        QmMethodChannel.getInstance().buyVip()
    }

    /**
     * Rebuilt on each access. It needs mFloatWindowManager, so it only works after onCreate.
     */
    private val uiCallbacks: List<RecordUICallback>
        get() = listOf(QmMethodChannel.getInstance(), mFloatWindowManager)

    /**
     * The floating window manager is created first because uiCallbacks and the notification both
     * read it. The face receiver is registered as not exported, so only this app's broadcasts
     * reach it.
     */
    override fun onCreate() {
        super.onCreate()
        mFloatWindowManager = FloatWindowManager(this)
        mFloatWindowManager.mActionListener = this
        mFloatWindowManager.startOrientationListener()
        registerReceiver(mFaceReceiver, IntentFilter(FloatWindowManager.FACE_SWTICH_ACTION), RECEIVER_NOT_EXPORTED)
    }

    override fun onBind(intent: Intent?): IBinder = RecordBinder()

    /**
     * Actions come from the notification buttons wired in bindAction, and null or unknown actions
     * are ignored. START_NOT_STICKY tells the system not to recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> onStart()
            ACTION_PAUSE -> onPause()
            ACTION_RESUME -> onResume()
            ACTION_STOP -> onStop()
            ACTION_HOME -> onHome()
            // The face button toggles the camera overlay according to its current visibility flag.
            ACTION_FACE -> if (mFloatWindowManager.isShowFaceCamera.get()) hideCameraFace() else showCameraFace()
            ACTION_EXIT -> closeServiceForeground()
        }
        return START_NOT_STICKY
    }

    /**
     * Watchers and the receiver from onCreate are removed so that they do not outlive the service.
     */
    override fun onDestroy() {
        // 服务结束时正在进行的录制一并结束，文件照常保存
        mScreenRecorder?.stopRecord()
        mFloatWindowManager.stopOrientationListener()
        stopWatchers()
        unregisterReceiver(mFaceReceiver)
        mFloatWindowManager.detachAll()
        super.onDestroy()
    }

    /**
     * @param params 本次录制的参数，null 时用 Dart 设置的参数
     */
    fun startRecord(params: RecordParams?) {
        // Only starts from idle. Any state other than INITIAL, or a recorder not yet cleared,
        // makes this call do nothing.
        if (mRecordState != RecordState.INITIAL || mScreenRecorder != null) {
            return
        }
        val p = params ?: recordParams
        // Only audio types 1 and 3 make the permission chain include the audio permission.
        val selectedAudio = p.audioRecordType == 1 || p.audioRecordType == 3
        // The chain reports 0 on success. An audio refusal also opens the microphone dialog when a
        // MainActivity instance exists. Any other code is treated as a refused screen capture.
        PermReqChain(this, selectedAudio) { errCode ->
            when (errCode) {
                0 -> startCountdown(p)
                PermReqChain.ERROR_AUDIO_PERM_GRANT -> {
                    notifyError(SecurityException("microphone permission refused"))
                    MainActivity.getInstance()?.let { act ->
                        MicPermissionRequestDialog(act, { act.toAppSetting() }).show()
                    }
                }
                else -> notifyError(SecurityException("screen capture permission refused"))
            }
        }.runReqChain()
    }

    /**
     * Countdown ticks go to every UI callback. When the countdown ends, the projection is fetched
     * from RecordScreenPermManager, and a missing one ends in an error that returns the service to
     * INITIAL.
     */
    private fun startCountdown(p: RecordParams) {
        mFloatWindowManager.showCountDown(p.delaySeconds, { msg ->
            uiCallbacks.forEach { it.countdown(msg) }
        }) {
            val projection = RecordScreenPermManager.getRecordPerm(this).projection
            if (projection == null) {
                notifyError(SecurityException("screen capture permission refused"))
            } else {
                startScreenRecorder(p, projection)
            }
        }
    }

    private fun startScreenRecorder(p: RecordParams, projection: MediaProjection) {
        // A size of 0 or less means the resolution has no supported recording size. codec is used
        // as the video encoder name when the params leave it empty.
        val (size, codec) = RecordUtils.obtainSupportRecordHeight(p.resolution, p.orientation)
        if (size <= 0) {
            notifyError(IllegalArgumentException("unsupported resolution ${p.resolution}"))
            return
        }
        // 编码器要求宽高为 16 的倍数
        val side = RecordUtils.adjustStride(p.resolution)
        // Orientation 0 puts the adjusted resolution on the width and the supported size on the
        // height; any other value swaps them.
        val width = if (p.orientation == 0) side else size
        val height = if (p.orientation == 0) size else side
        // Bitrates from the params are multiplied by 1000, so a bitrate of 8000 reaches the
        // encoder as 8000000.
        val video = VideoEncodeConfig(width, height, p.bitrate * 1000, p.fps, p.frameInterval,
            p.videoEncoder.ifEmpty { codec ?: "" }, VIDEO_AVC)
        // Audio type 0 records video only, with no audio config.
        val audio = if (p.audioRecordType == 0) null else AudioEncodeConfig(p.audioEncoder, AUDIO_AAC,
            p.audioBitrate * 1000, p.audioSimpleRate, p.audioChannel, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        // Creates the output directory and any missing parents before the recorder writes.
        p.recordDir.mkdirs()
        val recorder = ScreenRecorder(RecorderConfig(video, audio, p.audioRecordType), projection, null)
        recorder.setStateCallback(RecorderStateCallback(p))
        // Stored before startRecord so that a callback fired during startup already finds the
        // recorder.
        mScreenRecorder = recorder
        recorder.startRecord()
    }

    // 录制状态回调，切到主线程处理
    private inner class RecorderStateCallback(private val p: RecordParams) : RecordStateCallback {
        override fun onStarted() {
            mHandler.post {
                changeState(RecordState.RECORDING) { it.onRecordStart() }
                // Watchers start only once the recorder reports that it has begun, and
                // startWatchers skips any that are already registered.
                startWatchers(p)
            }
        }

        override fun onRecording(presentationTimeUs: Long) {
            mHandler.post { uiCallbacks.forEach { it.onRecording(presentationTimeUs) } }
        }

        override fun onPaused() {
            mHandler.post { changeState(RecordState.PAUSED) { it.onRecordPause() } }
        }

        override fun onResumed() {
            mHandler.post { changeState(RecordState.RECORDING) { it.onRecordResume() } }
        }

        override fun onWatting() {
            mHandler.post { changeState(RecordState.WATTING) { it.onRecordWatting() } }
        }

        override fun onError(error: Throwable) {
            mHandler.post {
                // Clearing the recorder lets startRecord run again. The error screen is opened
                // from a service, hence NEW_TASK.
                mScreenRecorder = null
                notifyError(error)
                startActivity(Intent(this@QmRecordService, RecordErrorAct::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        /**
         * A finished part file is saved as its own record, the same way as a full recording.
         */
        override fun onPartRecordFinish(path: String) {
            mHandler.post { saveRecord(path) }
        }

        override fun onStopped(path: String) {
            // Assigned on the recorder's callback thread before the post, so stopRecord can return
            // it without waiting for the main thread.
            mLastRecordPath = path
            mHandler.post {
                mScreenRecorder = null
                changeState(RecordState.INITIAL) { it.onRecordStop() }
                // 录制结束时投屏已停止，下次录制重新申请
                sendBroadcast(Intent(RecordScreenPermManager.STOP_SCREEN_PERM_ACTION).setPackage(packageName))
                saveRecord(path)
            }
        }
    }

    /**
     * Every state change goes through here. Going back to INITIAL removes the watchers first, then
     * all UI callbacks are told and the notification is rebuilt to match the new state.
     */
    private fun changeState(state: RecordState, notify: (RecordUICallback) -> Unit) {
        mRecordState = state
        if (state == RecordState.INITIAL) {
            stopWatchers()
        }
        uiCallbacks.forEach(notify)
        updateNotification()
    }

    /**
     * Every error sends the service back to INITIAL, so the notification returns to its record
     * button.
     */
    private fun notifyError(error: Throwable) {
        changeState(RecordState.INITIAL) { it.onRecordError(error) }
    }

    /**
     * Stores the file and its metadata through QmMethodChannel. If the returned JSON parses as a
     * DBRecordVideo, its recordID is reported as finished.
     */
    private fun saveRecord(path: String) {
        QmMethodChannel.getInstance().insertRecordResult(path, MetaInfo(path)) { json ->
            JSON.parseObject(json, DBRecordVideo::class.java)?.let {
                QmMethodChannel.getInstance().finishRecord(it.recordID)
            }
        }
    }

    fun pauseRecord() {
        mScreenRecorder?.pauseRecord()
    }

    fun resumeRecord() {
        mScreenRecorder?.resumeRecord()
    }

    /**
     * @return 正在写入的文件路径
     */
    fun stopRecord(): String {
        // Returns an empty string when no recorder exists. Saving the file happens later, when
        // onStopped arrives.
        val recorder = mScreenRecorder ?: return ""
        recorder.stopRecord()
        return mLastRecordPath
    }

    fun showFloatControlView() = mFloatWindowManager.showFloatControlBallView()

    fun hideFloatWindow() = mFloatWindowManager.hideFloatControlBallView()

    fun showCameraFace() = mFloatWindowManager.showCameraFace()

    fun hideCameraFace() = mFloatWindowManager.hideCameraFace()

    fun screenShot() {
        // A screenshot is taken only if the returned permission carries a projection.
        RecordScreenPermManager.requestPerm(this) { permission ->
            permission.projection?.let { ScreenshotExecutor(this).capture(it) }
        }
    }

    // 悬浮菜单 / 通知栏按钮

    override fun onStart() {
        // QmMethodChannel decides whether a recording may begin. mNoAuthCall is handed over for
        // the case where it may not.
        QmMethodChannel.getInstance().tryStartRecord(mNoAuthCall)
    }

    override fun onPause() = pauseRecord()

    override fun onResume() = resumeRecord()

    override fun onStop() {
        stopRecord()
    }

    /**
     * Sends the user to the launcher. NEW_TASK is required to start an activity from a service.
     */
    override fun onHome() {
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onScreenShot() = screenShot()

    // 前台通知

    fun openServiceForeground() {
        // Notification channels exist only from Android O on, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(getString(R.string.default_channel_id), getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        }
        // The notification is built from the current state, so opening it mid-recording already
        // shows the recording buttons.
        startForeground(mNotificationId, buildNotification())
        isServiceForegroundOpen = true
    }

    fun closeServiceForeground() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        isServiceForegroundOpen = false
    }

    /**
     * Refreshes only while the service is in the foreground, so state changes after
     * closeServiceForeground do not bring the notification back.
     */
    private fun updateNotification() {
        if (isServiceForegroundOpen) {
            getSystemService(NotificationManager::class.java)!!.notify(mNotificationId, buildNotification())
        }
    }

    /**
     * Chooses the layout by state. Recording offers pause and stop, paused or waiting offers
     * continue and stop, and idle offers record. Face, home and exit buttons are added to every
     * layout.
     */
    private fun buildNotification(): Notification {
        val views = when (mRecordState) {
            RecordState.RECORDING -> RemoteViews(packageName, R.layout.notification_recording_layout).apply {
                bindAction(R.id.tv_pause, ACTION_PAUSE)
                bindAction(R.id.tv_stop, ACTION_STOP)
            }
            RecordState.PAUSED, RecordState.WATTING -> RemoteViews(packageName, R.layout.notification_paused_layout).apply {
                bindAction(R.id.tv_continue, ACTION_RESUME)
                bindAction(R.id.tv_stop, ACTION_STOP)
            }
            RecordState.INITIAL -> RemoteViews(packageName, R.layout.notification_init_layout).apply {
                bindAction(R.id.tv_record, ACTION_START)
            }
        }
        views.setTextViewText(R.id.tv_face, mFloatWindowManager.faceLabel)
        views.bindAction(R.id.tv_face, ACTION_FACE)
        views.bindAction(R.id.tv_home, ACTION_HOME)
        views.bindAction(R.id.tv_exit, ACTION_EXIT)
        return NotificationCompat.Builder(this, getString(R.string.default_channel_id))
            .setSmallIcon(R.drawable.icon_notification_logo)
            .setCustomContentView(views)
            .setOngoing(true)
            .build()
    }

    /**
     * The view id serves as the request code, and FLAG_UPDATE_CURRENT refreshes that button's
     * existing PendingIntent instead of adding another one. FLAG_IMMUTABLE stops senders from
     * changing the intent.
     */
    private fun RemoteViews.bindAction(viewId: Int, action: String) {
        val intent = Intent(this@QmRecordService, QmRecordService::class.java).setAction(action)
        setOnClickPendingIntent(viewId, PendingIntent.getService(this@QmRecordService, viewId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * Rebuilds the notification when the floating window broadcasts a face switch, so the face
     * label matches the overlay.
     */
    private val mFaceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = updateNotification()
    }

    // 来电暂停 / 息屏停止 / 摇一摇暂停

    private var mPhoneListener: PhoneStateListener? = null
    private var mScreenOffReceiver: BroadcastReceiver? = null
    private var mShakeListener: SensorEventListener? = null
    /**
     * Time of the last shake that paused recording, used to ignore further shakes within one
     * second.
     */
    private var mLastShakeTime = 0L

    /**
     * Each watcher is registered only if its option is on and it is not already registered, so
     * repeated calls add nothing.
     */
    @Suppress("DEPRECATION")
    private fun startWatchers(p: RecordParams) {
        if (p.pauseWhenCall && mPhoneListener == null) {
            mPhoneListener = object : PhoneStateListener() {
                @Deprecated("Deprecated in Java")
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    // Returning to idle resumes only a recording that a call put into WATTING.
                    // Ringing or off-hook moves an active recording to WATTING and leaves a user
                    // pause alone.
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        if (mRecordState == RecordState.WATTING) resumeRecord()
                    } else if (mRecordState == RecordState.RECORDING) {
                        mScreenRecorder?.wattingRecord()
                    }
                }
            }
            getSystemService(TelephonyManager::class.java)!!.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
        if (p.stopWhenScreenOff && mScreenOffReceiver == null) {
            mScreenOffReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Screen off ends the recording, which then saves as usual through onStopped.
                    stopRecord()
                }
            }
            registerReceiver(mScreenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        }
        val sensorManager = getSystemService(SensorManager::class.java)!!
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Devices without an accelerometer get no shake detection.
        if (p.shakeToPause && mShakeListener == null && accelerometer != null) {
            mShakeListener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    val (x, y, z) = event.values
                    // Acceleration size in multiples of standard gravity. A phone lying still
                    // reads (0, 0, 9.81), giving 1.0. Readings of (20, 15, 10) give sqrt(725) /
                    // 9.81, about 2.75, which is above the threshold.
                    val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
                    val now = System.currentTimeMillis()
                    // The one-second gap and the RECORDING check keep a single shake from pausing
                    // repeatedly or acting on a recording that is already paused or waiting.
                    if (gForce > SHAKE_G_FORCE && now - mLastShakeTime > 1000 && mRecordState == RecordState.RECORDING) {
                        mLastShakeTime = now
                        pauseRecord()
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                }
            }
            sensorManager.registerListener(mShakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Undoes each registration and nulls its field, so calls from changeState and later from
     * onDestroy do nothing extra.
     */
    @Suppress("DEPRECATION")
    private fun stopWatchers() {
        mPhoneListener?.let { getSystemService(TelephonyManager::class.java)!!.listen(it, PhoneStateListener.LISTEN_NONE) }
        mPhoneListener = null
        mScreenOffReceiver?.let { unregisterReceiver(it) }
        mScreenOffReceiver = null
        mShakeListener?.let { getSystemService(SensorManager::class.java)!!.unregisterListener(it) }
        mShakeListener = null
    }

    companion object {
        /**
         * Intent actions behind the notification buttons, each mapped to a handler in
         * onStartCommand.
         */
        private const val ACTION_START = "com.pririvia.luping.record.START"
        private const val ACTION_PAUSE = "com.pririvia.luping.record.PAUSE"
        private const val ACTION_RESUME = "com.pririvia.luping.record.RESUME"
        private const val ACTION_STOP = "com.pririvia.luping.record.STOP"
        private const val ACTION_HOME = "com.pririvia.luping.record.HOME"
        private const val ACTION_FACE = "com.pririvia.luping.record.FACE"
        private const val ACTION_EXIT = "com.pririvia.luping.record.EXIT"
        /**
         * Shake threshold in multiples of standard gravity, compared with the g-force computed in
         * the shake listener.
         */
        private const val SHAKE_G_FORCE = 2.7f
    }
}
