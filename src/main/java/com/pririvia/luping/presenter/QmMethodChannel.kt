/*
 * Bridges a Flutter UI to Android screen recording, codec queries, device identifiers and
 * permission prompts over two method channels: a main channel for device queries and a record
 * channel for everything else. Calls from Dart are dispatched by method name in the two handlers
 * registered in init. Most of them act on the MainActivity held through a weak reference and on
 * its recordService, and they reply through the call's result. Events going the other way, such as
 * recording progress, logs, errors, saved results and device identity, are pushed with
 * invokeMethod, usually posted to the UI thread through the activity. Some Kotlin-to-Dart requests
 * are two-step: a callback is stored in a field and consumed once when Dart calls back with the
 * matching method. One instance is created by the companion getInstance once an engine is given,
 * and recordParams, the face-camera flags and the pts counters persist across calls.
 */
package com.pririvia.luping.presenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.RectF
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.app.ActivityCompat
import com.alibaba.fastjson.JSON
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.pririvia.luping.GetRecordResultsCall
import com.pririvia.luping.MainActivity
import com.pririvia.luping.NoAuthRecordCall
import com.pririvia.luping.SaveRecordResultCall
import com.pririvia.luping.bo.DBPicture
import com.pririvia.luping.bo.DBRecordVideo
import com.pririvia.luping.bo.LogType
import com.pririvia.luping.bo.RecordParams
import com.pririvia.luping.tools.CommonUtils
import com.pririvia.luping.tools.MetaInfo
import com.pririvia.luping.tools.RecordUtils
import com.pririvia.luping.tools.VideoHandle
import com.pririvia.luping.tools.VideoHandleResult
import com.pririvia.luping.ui.dialog.PermissionRequestDialog
import com.pririvia.luping.ui.service.QmRecordService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * Instances come only from the companion getInstance; the class is also the RecordUICallback that
 * the recording service reports progress to.
 */
class QmMethodChannel private constructor(activity: MainActivity?, flutterEngine: FlutterEngine) :
    QmRecordService.RecordUICallback {

    /**
     * Carries recording control, codec queries and video handling from Dart, plus every event this
     * class pushes back except device identity.
     */
    internal val recordMethodChannel: MethodChannel =
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pririvia.luping/record")
    /**
     * Handles only getDeviceIdentity, sdcardPath and androidVersion, and is the channel that
     * deviceIdentityResult is sent on.
     */
    private val mainMethodChannel =
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pririvia.luping/main")

    /**
     * Starts as a default RecordParams and is replaced as a whole by initRecordParams; its
     * recordDir is where thumbnails and processed videos are written.
     */
    private var recordParams = RecordParams()

    init {
        // Each call reads the activity afresh from the weak reference, because the activity may
        // have been collected since the handler was registered.
        mainMethodChannel.setMethodCallHandler { methodCall, result ->

            val oActivity = weakReference.get()

            // If an OAID is already cached and the argument isn't true, the cached identity is
            // sent at once. In every case that gets past the null check, identifiers are then
            // collected again after a delay, and those values reach Dart through sendDeviceResult
            // rather than through result.
            if (methodCall.method == "getDeviceIdentity") {
                // With no live activity the call returns without replying and without collecting
                // anything.
                if (oActivity == null) {
                    return@setMethodCallHandler
                }

                try {
                    val checkPermOnly = methodCall.arguments
                    // A true Boolean argument skips the early send of cached values, but
                    // collection below still runs.
                    if (checkPermOnly is Boolean && checkPermOnly) {
                        // do nothing
                    } else if (oaid.isNotEmpty()){
                        sendDeviceResult()
                        result.success("")
                    }

                    // Registration happens before the delayed reads below, which use the same
                    // library.
                    DeviceIdentifier.register(oActivity.application)
                    // The reads are posted 1000 ms later on the main looper instead of running
                    // right after register, so this handler returns before any identifier is read.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        try {
                            imei = DeviceIdentifier.getIMEI(oActivity)
                            androidID = DeviceIdentifier.getAndroidID(oActivity)
                            pseudoID = DeviceIdentifier.getPseudoID()
                            guid = DeviceIdentifier.getGUID(oActivity)
                            // The OAID is requested last, and the getter object is given this
                            // instance; the identifiers above are already stored in the public
                            // fields by then.
                            DeviceID.getOAID(oActivity, QmMethodChannelOaidGetter(this))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // A failure is kept as text in deviceError, and the map is sent with
                            // whichever identifiers were filled in before the exception.
                            deviceError = e.toString()
                            sendDeviceResult()
                        }
                    }, 1000)
                } catch (e: Exception) {
                    e.printStackTrace()
                    deviceError = e.toString()
                    sendDeviceResult()
                }
            } else if (methodCall.method == "sdcardPath") {
                // Replies with the external storage root as a path string.
                result.success(Environment.getExternalStorageDirectory().path)
            } else if (methodCall.method == "androidVersion") {
                // Replies with the platform API level as an Int.
                result.success(Build.VERSION.SDK_INT)
            }

        }

        recordMethodChannel.setMethodCallHandler { methodCall, result ->

            val oActivity = weakReference.get()
            // This is Dart's reply to the saveRecordResult event sent by insertRecordResult. The
            // stored callback gets the JSON once and is then cleared, so a duplicate reply is
            // acknowledged but has no effect.
            if (methodCall.method == "saveRecordResultCall") {
                val json = methodCall.arguments.toString()

                if (null != saveRecordResultCall) {
                    saveRecordResultCall?.call(json)
                    saveRecordResultCall = null
                }
                result.success("")
                return@setMethodCallHandler
            } else if (methodCall.method == "getRecordResultsCall") {
                // This is Dart's reply to getRecordResults; the callback fires once with the
                // argument text and is cleared, and the safe call makes a reply with no pending
                // callback harmless.
                getRecordResultsCall?.call(methodCall.arguments.toString())
                getRecordResultsCall = null
                result.success("")
                return@setMethodCallHandler
            } else if (methodCall.method == "appPrivacyAgreed") {
                result.success("")

                return@setMethodCallHandler
            } else if (methodCall.method == "mPaasUserLogin") {


            } else if (methodCall.method == "mPaasUserLogout") {


            } else if (methodCall.method == "mPaasSendEvent") {
                val paasBehavior = methodCall.arguments.toString()
                // Arguments that print as an empty string stop the call with no reply.
                if (paasBehavior.isEmpty()) {
                    return@setMethodCallHandler
                }

                // Only a Map argument goes further; any other type returns without replying.
                if (methodCall.arguments !is Map<*, *>) {
                    return@setMethodCallHandler
                }

                val argData = methodCall.arguments as Map<*, *>

                val eventName = argData["eventName"].toString()

                // A map holding a single entry carries no parameters besides the event name, so
                // processing stops there.
                if (argData.size == 1) {
                    return@setMethodCallHandler
                }

                val entries = argData.entries
                val behaviorParams = HashMap<String, String>()
                for ((argKey, argValue) in entries) {
                    if ("eventNames".equals(argKey.toString(), true)) {
                        continue
                    }
                    behaviorParams[argKey.toString()] = argValue.toString()
                }

            } else if (methodCall.method == "startRecordService") {
                // The parameters are parsed before the start is posted, so the service sees the
                // new recordParams. The reply is sent right away, before startRecord has run on
                // the UI thread.
                if (oActivity == null) {
                    return@setMethodCallHandler
                }
                initRecordParams(methodCall.arguments.toString())
                oActivity.runOnUiThread {
                    oActivity.recordService!!.startRecord(null)
                }
                result.success("")

            } else if (methodCall.method == "pauseRecordService") {
                // Pause, resume and stop require a live activity with a non-null recordService;
                // otherwise the !! throws inside the handler.
                oActivity!!.recordService!!.pauseRecord()
                result.success("")
            } else if (methodCall.method == "resumeRecordService") {
                oActivity!!.recordService!!.resumeRecord()
                result.success("")
            } else if (methodCall.method == "stopRecordService") {
                // The path returned by stopRecord becomes the reply value.
                val filePath = oActivity!!.recordService!!.stopRecord()
                result.success(filePath)
            } else if (methodCall.method == "initRecordParams") {
                val json = methodCall.arguments.toString()
                initRecordParams(json)
                result.success("")
            } else if (methodCall.method == "getWindowFloatStatus") {
                // Without an activity or service the call returns with no reply.
                if (oActivity == null || oActivity.recordService == null) return@setMethodCallHandler
                val isShowFloatWindow =
                    oActivity.recordService!!.mFloatWindowManager.isShowing
                result.success(isShowFloatWindow)
            } else if (methodCall.method == "getWindowPermissionStatus") {
                if (oActivity == null || oActivity.recordService == null) return@setMethodCallHandler
                val floatPermission =
                    DeviceDao.instance!!.floatPermission(oActivity)
                result.success(floatPermission)
            } else if (methodCall.method == "setWindowFloatStatus") {
                // The argument must be a Boolean. Opening without overlay permission shows the
                // permission dialog and replies false. recordParams.isShowRecordFloatView changes
                // only when the window is actually shown or hidden.
                val open = methodCall.arguments as Boolean
                if (open) {
                    val floatPermission =
                        DeviceDao.instance!!.floatPermission(oActivity!!)
                    if (!floatPermission) {
                        showRequestFloatPermission(oActivity)
                        result.success(false)
                    } else {
                        recordParams.isShowRecordFloatView = open
                        oActivity.recordService!!.showFloatControlView()
                        result.success(true)
                    }
                } else {
                    recordParams.isShowRecordFloatView = open
                    oActivity!!.recordService!!.hideFloatWindow()
                    result.success(true)
                }
            } else if (methodCall.method == "getNotificationStatus") {
                if (oActivity == null || oActivity.recordService == null) return@setMethodCallHandler
                val notificationEnable =
                    DeviceDao.instance!!.notificationEnable(oActivity)
                result.success(notificationEnable)
            } else if (methodCall.method == "trySetupNotificationStatus") {
                // The argument must be a Boolean. Opening while notifications are disabled sends
                // the user to the notification settings and replies false. Closing always replies
                // true, but closeServiceForeground runs only when notifications are enabled.
                val open = methodCall.arguments as Boolean
                val notificationEnable =
                    DeviceDao.instance!!.notificationEnable(oActivity!!)
                if (open) {
                    if (notificationEnable) {
                        oActivity.recordService!!.openServiceForeground()
                        result.success(true)
                    } else {
                        DeviceDao.instance!!.openNotificationSetting(oActivity)
                        result.success(false)
                    }
                } else {
                    if (notificationEnable) {
                        oActivity.recordService!!.closeServiceForeground()
                        result.success(true)
                    } else {
                        result.success(true)
                    }
                }
            } else if (methodCall.method == "isServiceForegroundOpen") {
                val isServiceForegroundOpen = oActivity!!.recordService!!.isServiceForegroundOpen
                result.success(isServiceForegroundOpen)
            } else if (methodCall.method == "manufacture") {
                val manufacture =
                    DeviceDao.instance!!.getManufacture().manufacture
                result.success(manufacture)
            } else if (methodCall.method == "setupFaceStatus") {
                // Without overlay permission, isInFaceOpenProcess is set so onResume can finish
                // opening once the user returns with permission granted, and the reply is false.
                // With overlay permission, the reply is true even when the camera permission
                // request is still pending, because the view is then opened from onActivityResult.
                val setup = methodCall.arguments as Boolean
                if (setup) {
                    val floatPermission =
                        DeviceDao.instance!!.floatPermission(oActivity!!)
                    if (!floatPermission) {
                        isInFaceOpenProcess = true
                        showRequestFloatPermission(oActivity)
                        result.success(false)
                    } else {
                        val hasCamera = reqCameraPermission(oActivity)
                        if (hasCamera) {
                            openFloatFaceView(oActivity)
                        }
                        result.success(true)
                    }
                } else {
                    // The camera view is hidden only if it is currently showing.
                    if (oActivity!!.recordService!!.mFloatWindowManager.isShowFaceCamera.get()) {
                        oActivity.recordService!!.hideCameraFace()
                    }
                    result.success(true)
                }
            } else if (methodCall.method == "getFaceStatus") {
                if (oActivity == null || oActivity.recordService == null) return@setMethodCallHandler
                val isShowFaceCamera =
                    oActivity.recordService!!.mFloatWindowManager.isShowFaceCamera.get()
                result.success(isShowFaceCamera)
            } else if (methodCall.method == "isSizeSupported") {

                // The argument has the form WIDTHxHEIGHT; for example, "1280x720" splits into 1280
                // and 720, which are checked against the first AVC encoder's capabilities. If
                // there is no encoder, the codec info is null and the reply is false.
                val checkSize = methodCall.arguments.toString()

                val mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
                val encodes = CommonUtils.findEncodersByType(mimeType)
                var codecName: String? = null
                if (encodes.isNotEmpty()) {
                    codecName = encodes[0].name
                }
                val videoInfo = getVideoCodecInfo(codecName)
                if (null == videoInfo) {
                    result.success(false)
                    return@setMethodCallHandler
                }

                val codecCapabilities = videoInfo.getCapabilitiesForType(mimeType)

                val videoCapabilities = codecCapabilities.videoCapabilities

                // Trailing empty pieces are dropped. Both remaining parts must parse as Int for
                // the check below.
                val wh = checkSize.split("x".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                val support = videoCapabilities.isSizeSupported(wh[0].toInt(), wh[1].toInt())
                if (support) {
                    result.success(true)
                    return@setMethodCallHandler
                }
                result.success(false)
            } else if (methodCall.method == "getVideoEncoders") {

                // Encoder names are joined with "#", for example "encA#encB", or give an empty
                // string when there are none; the separator goes only between names.
                val encodes = CommonUtils.findEncodersByType(MediaFormat.MIMETYPE_VIDEO_AVC)

                val encodesJoinString = StringBuilder()
                for (i in encodes.indices) {
                    if (encodesJoinString.isNotEmpty()) {
                        encodesJoinString.append("#")
                    }
                    encodesJoinString.append(encodes[i].name)
                }
                result.success(encodesJoinString.toString())
            } else if (methodCall.method == "getAVCProfiles") {

                // The argument is an encoder name, matched case-insensitively against the AVC
                // encoders. An unknown name gets an empty string reply.
                val name = methodCall.arguments.toString()

                val mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
                val encodes = CommonUtils.findEncodersByType(mimeType)


                var codecInfo: MediaCodecInfo? = null
                for (i in encodes.indices) {
                    if (name.equals(encodes[i].name, true)) {
                        codecInfo = encodes[i]
                        break
                    }
                }

                if (codecInfo == null) {
                    result.success("")
                    return@setMethodCallHandler
                }

                val codecCapabilities = codecInfo.getCapabilitiesForType(mimeType)
                val profileLevels = codecCapabilities.profileLevels

                // An encoder that reports no profile levels also gets an empty string reply.
                if (profileLevels == null || profileLevels.isEmpty()) {
                    result.success("")
                    return@setMethodCallHandler
                }

                val encodesJoinString = StringBuilder()
                for (i in profileLevels.indices) {
                    if (encodesJoinString.isNotEmpty()) {
                        encodesJoinString.append("#")
                    }
                    // Each profile and level pair is formatted by
                    // CommonUtils.avcProfileLevelToString, and the pairs are joined with "#".
                    encodesJoinString.append(CommonUtils.avcProfileLevelToString(profileLevels[i]))
                }
                result.success(encodesJoinString.toString())
            } else if (methodCall.method == "getAudioEncoders") {
                val mimeType = MediaFormat.MIMETYPE_AUDIO_AAC
                val encodes = CommonUtils.findEncodersByType(mimeType)
                val encodesJoinString = StringBuilder()
                for (i in encodes.indices) {
                    if (encodesJoinString.isNotEmpty()) {
                        encodesJoinString.append("#")
                    }
                    encodesJoinString.append(encodes[i].name)
                }
                result.success(encodesJoinString.toString())
            } else if (methodCall.method == "getAudioSampleRates") {

                // Works like getAVCProfiles, but for AAC encoders. It replies with the supported
                // sample rates joined by "#", or an empty string for an unknown name or an empty
                // list.
                val name = methodCall.arguments.toString()

                val mimeType = MediaFormat.MIMETYPE_AUDIO_AAC
                val encodes = CommonUtils.findEncodersByType(mimeType)


                var codecInfo: MediaCodecInfo? = null
                for (i in encodes.indices) {
                    if (name.equals(encodes[i].name, true)) {
                        codecInfo = encodes[i]
                        break
                    }
                }

                if (codecInfo == null) {
                    result.success("")
                    return@setMethodCallHandler
                }

                val codecCapabilities = codecInfo.getCapabilitiesForType(mimeType)
                val supportedSampleRates =
                    codecCapabilities.audioCapabilities.supportedSampleRates

                if (supportedSampleRates == null || supportedSampleRates.isEmpty()) {
                    result.success("")
                    return@setMethodCallHandler
                }

                val encodesJoinString = StringBuilder()
                for (i in supportedSampleRates.indices) {
                    if (encodesJoinString.isNotEmpty()) {
                        encodesJoinString.append("#")
                    }
                    encodesJoinString.append(supportedSampleRates[i])
                }
                result.success(encodesJoinString.toString())
            } else if (methodCall.method == "getAudioBitrates") {

                // The AAC encoder's bitrate range is turned into a "#"-joined list of kbps values,
                // starting at the lower bound (raised to at least 80). Each step adds that same
                // lower bound, and the list stops before the upper bound. For example,
                // 8000..320000 bps gives min 80 and max 320, so the reply is "80#160#240".
                val name = methodCall.arguments.toString()
                val mimeType = MediaFormat.MIMETYPE_AUDIO_AAC
                val encodes = CommonUtils.findEncodersByType(mimeType)
                var codecInfo: MediaCodecInfo? = null
                for (i in encodes.indices) {
                    if (name.equals(encodes[i].name, true)) {
                        codecInfo = encodes[i]
                        break
                    }
                }

                if (codecInfo == null) {
                    result.success("")
                    return@setMethodCallHandler
                }
                val codecCapabilities = codecInfo.getCapabilitiesForType(mimeType)

                val bitrateRange =
                    codecCapabilities.audioCapabilities.bitrateRange

                //这里是需要kb的
                val min = max(bitrateRange.lower / 1000, 80)
                // Integer division truncates, so 320999 bps also gives a max of 320.
                val max = bitrateRange.upper / 1000

                // Because the step equals the lower bound, every value is a multiple of min.
                val step = min

                val inputBitrates = StringBuilder()
                var i = min
                // The comparison is strict, so the upper bound itself is never listed; if max is
                // at or below min, the reply is an empty string.
                while (i < max) {
                    if (inputBitrates.isNotEmpty()) {
                        inputBitrates.append("#")
                    }
                    inputBitrates.append(i)

                    i += step
                }

                result.success(inputBitrates.toString())
            } else if (methodCall.method == "isVideoRateSupport") {
            } else if (methodCall.method == "getAACProfiles") {
                // The AAC profile values from CommonUtils are joined with "#" in the order they
                // are returned.
                val profiles = CommonUtils.aacProfiles()

                val encodesJoinString = StringBuilder()
                for (i in profiles.indices) {
                    if (encodesJoinString.isNotEmpty()) {
                        encodesJoinString.append("#")
                    }
                    encodesJoinString.append(profiles[i])
                }

                result.success(encodesJoinString.toString())
            } else if (methodCall.method == "checkResolution") {
                // The width and direction are read through toString().toInt(), so numeric or
                // numeric-string values both work. Only the first element of the returned pair is
                // sent back.
                val argData = methodCall.arguments as Map<String, Any>
                val width = argData["width"].toString().toInt()
                val maskType = argData["direction"].toString().toInt()

                val widthAndHeight = RecordUtils.obtainSupportRecordHeight(width, maskType)
                result.success(widthAndHeight.first)
            } else if (methodCall.method == "startSetupAreaRect") {
                // Shows the area configuration layout on the activity; no reply is sent.
                oActivity!!.areaConfigLayout.visibility = View.VISIBLE

            } else if (methodCall.method == "handleVideo") {
                // The argument is a DBRecordVideo as JSON, and a missing file ends the call with
                // no reply. With no area and direction 1, the video is transposed asynchronously.
                // With no area otherwise, the unchanged record is reported at once as a
                // VideoHandleResult built from 1, its JSON and 1.0. With an area, the video is
                // cropped.
                val dbRecordVideo = JSON.parseObject(methodCall.arguments.toString(), DBRecordVideo::class.java)
                val videoPath = dbRecordVideo.videoPath
                if (!File(videoPath).exists()) {
                    return@setMethodCallHandler
                }
                if (dbRecordVideo.areaInfo.isEmpty()) {
                    if (dbRecordVideo.direction == 1) { //需要翻转的
                        VideoHandle.transposeVideo(
                            oActivity!!,
                            dbRecordVideo,
                            recordParams.recordDir,
                            QmMethodChannelHandleVideoResultClosure(this)
                        )
                    } else {
                        val json = JSON.toJSONString(dbRecordVideo)
                        val callBack = VideoHandleResult(1, json, 1.0)
                        recordMethodChannel.invokeMethod("handleVideoResult", JSON.toJSONString(callBack))
                    }
                } else {
                    // The area is "x,y,w,h"; for example, "10,20,300,400" becomes RectF(10, 20,
                    // 310, 420), because right and bottom are offsets from left and top.
                    val areaInfo = dbRecordVideo.areaInfo.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    if (areaInfo.size == 4) {
                        try {
                            val fLeft = areaInfo[0].toFloat()
                            val fTop = areaInfo[1].toFloat()
                            val fWidth = areaInfo[2].toFloat()
                            val fHeight = areaInfo[3].toFloat()
                            val videoRect = RectF(fLeft, fTop, fLeft + fWidth, fTop + fHeight)
                            VideoHandle.cropVideoRect(oActivity!!, videoRect, dbRecordVideo, recordParams.recordDir, QmMethodChannelHandleVideoResultClosure(this))
                        } catch (e: Exception) {
                            val json = JSON.toJSONString(dbRecordVideo)
                            val callBack = VideoHandleResult(1, json, 1.0)
                            recordMethodChannel.invokeMethod("handleVideoResult", JSON.toJSONString(callBack))
                        }
                    } else {
                        // Any area that doesn't have exactly four parts is reported unchanged.
                        // This is the only branch that replies before returning; the others reply
                        // at the end.
                        val json = JSON.toJSONString(dbRecordVideo)
                        val callBack = VideoHandleResult(1, json, 1.0)
                        recordMethodChannel.invokeMethod("handleVideoResult", JSON.toJSONString(callBack))
                        result.success("")
                        return@setMethodCallHandler
                    }
                }

                result.success("")
            } else if (methodCall.method == "getInstalledApps") {

                // Builds a JSON array of {appName, packageName} objects for installed
                // applications, with system apps left out.
                val packageMgr: PackageManager = oActivity!!.packageManager

                val appInfoList = packageMgr.getInstalledApplications(0)

                val filterAppInfoList = ArrayList<Map<String, String>>()

                for (i in 0 until appInfoList.size) {
                    val appInfo = appInfoList[i]

                    // An app is skipped when FLAG_SYSTEM is set in its flags bitmask.
                    if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) > 0) {
                        continue
                    }

                    val appName = (packageMgr.getApplicationLabel(appInfo)).toString()

                    val packageName = appInfo.packageName

                    val singleObj = HashMap<String, String>()
                    singleObj["appName"] = appName
                    singleObj["packageName"] = packageName

                    filterAppInfoList.add(singleObj)
                }

                val resultWrap = JSON.toJSONString(filterAppInfoList)

                result.success(resultWrap)

            } else if (methodCall.method == "toHome") {
                // Sends the user to the home screen. NEW_TASK is added along with the home
                // category on the MAIN intent.
                val mHomeIntent = Intent(Intent.ACTION_MAIN)
                mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mHomeIntent.addCategory(Intent.CATEGORY_HOME)
                oActivity!!.startActivity(mHomeIntent)
                result.success("")

            } else if (methodCall.method == "noAuthRecord") {
                // Calls the callback stored by tryStartRecord. That callback must still be
                // reachable, because the weak reference is dereferenced with !!.
                noAuthRecordCallWeak.get()!!.noAuthCall()
            }
        }
    }

    /**
     * Held weakly, so this singleton doesn't keep the callback's owner alive.
     */
    private var noAuthRecordCallWeak: WeakReference<NoAuthRecordCall?> = WeakReference(null)
    /**
     * Stores the callback, then asks Dart to run tryStartRecord on the UI thread; Dart can answer
     * with noAuthRecord. Nothing is sent if the activity is gone, although the callback is still
     * stored.
     */
    fun tryStartRecord(noAuthRecordCall: NoAuthRecordCall?) {
        noAuthRecordCallWeak = WeakReference(noAuthRecordCall)

        val activity = weakReference.get()
        if (activity != null) {
            activity.runOnUiThread {
                recordMethodChannel.invokeMethod("tryStartRecord", "")
            }
        }
    }

    /**
     * Parses the JSON and runs init on the new object before swapping it in. If parsing throws,
     * the current recordParams stays in place.
     */
    private fun initRecordParams(json: String) {
        val requestBo: RecordParams =
            JSON.parseObject(
                json,
                RecordParams::class.java
            )
        requestBo.init()
        recordParams = requestBo
    }

    /**
     * Declared after init, but init only registers the handler lambdas. Those read this field when
     * calls arrive, by which time construction has assigned it.
     */
    private var weakReference: WeakReference<MainActivity?> = WeakReference(activity)

    /**
     * Filled on the first lookup and kept from then on. If no encoders are found, it stays empty
     * and is searched again on every call.
     */
    private var mAvcCodecInfos: Array<MediaCodecInfo> = arrayOf()
    /**
     * Returns the cached AVC encoder whose name matches exactly, with case counting. It returns
     * null for a null name or when no encoder matches.
     */
    private fun getVideoCodecInfo(codecName: String?): MediaCodecInfo? {

        if (codecName == null) {
            return null
        }
        if (mAvcCodecInfos.isEmpty()) {
            mAvcCodecInfos = CommonUtils.findEncodersByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        }

        var codecInfo: MediaCodecInfo? = null
        for (i in mAvcCodecInfos.indices) {
            if (codecName == mAvcCodecInfos[i].name) {
                codecInfo = mAvcCodecInfos[i]
                break
            }
        }
        return codecInfo
    }

    /**
     * The message is formatted as "[description] content" and sent on the UI thread; it is dropped
     * when the activity is gone.
     */
    fun sendLog(logType: LogType, content: String) {
        val activity = weakReference.get()
        if (activity != null) {
            activity.runOnUiThread {
                recordMethodChannel.invokeMethod("sendLog", "[" + logType.des + "] " + content)
            }
        }
    }

    /**
     * For an Exception, the stack trace elements are joined with newlines, and the exception's
     * message is not included. Any other non-null object, including Errors that aren't Exceptions,
     * uses toString, and null gives an empty trace. Nothing is sent without an activity.
     */
    fun sendError(logType: LogType, content: String, exception: Any?) {
        val activity = weakReference.get()
        if (activity != null) {
            activity.runOnUiThread {
                val groupStackTrack = StringBuilder()
                if (exception != null) {
                    if (exception is Exception) {
                        val stackTraceElements = exception.stackTrace
                        for (element in stackTraceElements) {
                            if (groupStackTrack.isNotEmpty()) {
                                groupStackTrack.append("\n")
                            }
                            groupStackTrack.append(element)
                        }
                    } else {
                        groupStackTrack.append(exception.toString())
                    }
                }
                recordMethodChannel.invokeMethod(
                    "sendError",
                    "[" + logType.des + "] " + "内容: " + content + "   " + "异常: " + groupStackTrack
                )
            }
        }
    }

    fun findRecordFile(recordId: Long): DBRecordVideo {
        return DBRecordVideo()
    }

    fun findRecordFilesToday(): List<DBRecordVideo> {
        return ArrayList()
    }

    private var saveRecordResultCall: SaveRecordResultCall? = null
    /**
     * Builds a record from the file and its metadata, writes the thumbnail into recordDir, and
     * sends it to Dart as saveRecordResult. Dart's saveRecordResultCall reply then hands the JSON
     * to the stored callback. On an exception, the callback gets an empty string and the error is
     * logged.
     */
    fun insertRecordResult(filePath: String, metaInfo: MetaInfo, saveRecordResultCall: SaveRecordResultCall?) {
        try {
            val dbRecordVideo = DBRecordVideo()
            dbRecordVideo.videoPath = filePath
            dbRecordVideo.duration = metaInfo.duration
            dbRecordVideo.videoHeight = metaInfo.height
            dbRecordVideo.videoWidth = metaInfo.width
            val bitmap = metaInfo.thumbnail
            dbRecordVideo.thumbPath =  VideoHandle.bitmap2File(bitmap, recordParams.recordDir)
            dbRecordVideo.fileSize = File(filePath).length()
            dbRecordVideo.deleteFlag = 0
            // Stored before the event is sent, so Dart's reply can find it; a second insert before
            // that reply replaces the first callback.
            this.saveRecordResultCall = saveRecordResultCall

            val activity = weakReference.get()
            if (activity != null) {
                activity.runOnUiThread {
                    recordMethodChannel.invokeMethod("saveRecordResult", JSON.toJSONString(dbRecordVideo))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            saveRecordResultCall?.call("")
            sendError(LogType.SERVICE, "insert db failed", e)
        }
    }

    /**
     * Sends the item as JSON on the UI thread, and only while the activity is alive.
     */
    fun insertScreenshotItem(item: DBPicture?) {
        val activity = weakReference.get()
        if (activity != null) {
            activity.runOnUiThread {
                recordMethodChannel.invokeMethod("saveScreenshot", JSON.toJSONString(item))
            }
        }
    }

    /**
     * Stores the callback for Dart's getRecordResultsCall reply. Unlike most senders, it invokes
     * directly, so the caller must already be on the main thread, as Flutter channels require.
     */
    fun getRecordResults(getRecordResultsCall: GetRecordResultsCall?) {
        this.getRecordResultsCall = getRecordResultsCall
        recordMethodChannel.invokeMethod("getRecordResults", "")
    }

    private var getRecordResultsCall: GetRecordResultsCall? = null
    /**
     * Sends the rectangle as doubles x, y, w and h; for example, RectF(10, 20, 310, 420) gives x
     * 10, y 20, w 300 and h 400.
     */
    fun uploadAreaDataToDart(videoRect: RectF) {
        val argData: MutableMap<String, Double> = HashMap()
        argData["x"] = videoRect.left * 1.0
        argData["y"] = videoRect.top * 1.0
        argData["w"] = videoRect.width() * 1.0
        argData["h"] = videoRect.height() * 1.0
        recordMethodChannel.invokeMethod("uploadAreaData", argData)
    }



    fun toCustomService(mainActivity: MainActivity) {
        recordMethodChannel.invokeMethod("toCustomService", "")
    }

    fun buyVip() {
        recordMethodChannel.invokeMethod("buyVip", "")
    }

    /**
     * Returns the current object itself, so a later initRecordParams call leaves earlier holders
     * with the old instance.
     */
    fun obtainParams(): RecordParams {
        return recordParams
    }

    /**
     * Overlay permission state captured in onPause and compared in onResume.
     */
    private var isFloatPermissOpenPrePause = false
    /**
     * Set while opening the face camera is waiting on a permission; cleared by onResume and
     * onActivityResult.
     */
    private var isInFaceOpenProcess = false
    /**
     * The dialog gets a done closure bound to this activity and a shared cancel closure.
     */
    private fun showRequestFloatPermission(activity: Activity) {
        PermissionRequestDialog(
            activity,
            QmMethodChannelShowRequestFloatPermissionDoneCallbackClosure(activity),
            QmMethodChannelShowRequestFloatPermissionCancelCallbackClosure
        ).show()
    }

    /**
     * Returns true when camera permission is already granted. Otherwise it marks a face-open as
     * pending, requests the permission with CAMERA_REQUEST_CODE and returns false.
     */
    private fun reqCameraPermission(activity: Activity): Boolean {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            isInFaceOpenProcess = true
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQUEST_CODE
            )
            return false
        } else {
            return true
        }
    }

    /**
     * Shows the camera view only when it isn't already showing, so repeated calls do nothing while
     * it is visible.
     */
    private fun openFloatFaceView(activity: MainActivity) {
        if (!activity.recordService!!.mFloatWindowManager.isShowFaceCamera.get()) {
            activity.recordService!!.showCameraFace()
        }
    }



    /**
     * The record ID is passed to Dart as given, and it may be null.
     */
    fun finishRecord(recordId: String?) {
        recordMethodChannel.invokeMethod("finishRecord", recordId)
    }
    /**
     * Records whether overlay permission was granted before the app left the foreground.
     */
    fun onPause(activity: MainActivity) {
        isFloatPermissOpenPrePause = DeviceDao.instance!!.floatPermission(activity)
    }
    /**
     * Opening continues only if a face-open was pending, permission was off at pause and is on
     * now, which means it was granted while away. In that case the camera permission is checked
     * next. The pending flag is cleared whatever the outcome.
     */
    fun onResume(activity: MainActivity) {
        val floatPermission = DeviceDao.instance!!.floatPermission(activity)
        if (isInFaceOpenProcess && !isFloatPermissOpenPrePause
            && floatPermission
        ) {
            val hasCamera = reqCameraPermission(activity)
            if (hasCamera) {
                openFloatFaceView(activity)
            }
        }
        isInFaceOpenProcess = false
    }

    /**
     * CAMERA_REQUEST_CODE with RESULT_OK opens the face view, and request code 2439 with RESULT_OK
     * takes a screenshot. Any other result just clears the pending face-open flag.
     */
    fun onActivityResult(activity: MainActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) { //摄像头权限请求成功
            openFloatFaceView(activity)
        } else if (requestCode == 2439
            && resultCode == Activity.RESULT_OK) {
            activity.recordService!!.screenShot()
        }
        isInFaceOpenProcess = false
    }

    /**
     * The largest pts accepted so far in this recording; onRecording drops frames below it.
     */
    private var lastPts = 0L
    /**
     * Both pts counters are reset, so the first frame of a new recording is accepted and logged.
     */
    override fun onRecordStart() {
        lastPts = 0
        lastSendRecordPts = 0
        recordMethodChannel.invokeMethod("onRecordStart", "")
    }

    override fun onRecordPause() {
        recordMethodChannel.invokeMethod("onRecordPause", "")
    }

    override fun onRecordResume() {
        recordMethodChannel.invokeMethod("onRecordResume", "")
    }

    /**
     * Resetting lastPts lets the next recording's early timestamps pass the ordering check.
     */
    override fun onRecordStop() {
        lastPts = 0
        recordMethodChannel.invokeMethod("onRecordStop", "")
    }

    private var lastSendRecordPts = 0L
    /**
     * pts is divided by 1000 to get milliseconds and formatted as HH:MM:SS. For example,
     * 3,723,500,000 gives 3,723,500 ms, which is 1 hour with 123,500 left, then 2 minutes with
     * 3,500 left, then 3 seconds, so the text is "01:02:03". Hours above 99 print more digits.
     */
    override fun onRecording(pts: Long) {

        // A frame earlier than the last accepted one is ignored completely, with no UI update and
        // no log; an equal pts is accepted.
        if (pts < lastPts) {
            //不相信编码器，对于错位的帧不予处理
            return
        }
        lastPts = pts

        var recordMSTimeCount = pts / 1000
        var hour = 0L
        var minute = 0L
        var second = 0L
        if (recordMSTimeCount >= 60 * 60 * 1000) {
            hour = recordMSTimeCount / (60 * 60 * 1000)
            recordMSTimeCount %= (60 * 60 * 1000)
        }
        if (recordMSTimeCount >= 60 * 1000) {
            minute = recordMSTimeCount / (60 * 1000)
            recordMSTimeCount %= (60 * 1000)
        }
        if (recordMSTimeCount >= 1 * 1000) {
            second = recordMSTimeCount / (1 * 1000)
            recordMSTimeCount %= (1 * 1000)
        }
        val formatTime = String.format("%02d:%02d:%02d", hour, minute, second)

        recordMethodChannel.invokeMethod("onRecording", formatTime)

        // The log is sent only when pts has moved more than 1,000,000 past the last logged value,
        // that is, more than one second in the milliseconds shown.
        if (pts - lastSendRecordPts > 1 * 1000 * 1000) {
            sendLog(LogType.RECORD,"录制时间(pts):" + pts / 1000 + "毫秒")
            lastSendRecordPts = pts
        }
    }

    /**
     * The countdown text is forwarded to Dart unchanged as onCountdown.
     */
    override fun countdown(msg: String) {
        recordMethodChannel.invokeMethod("onCountdown", msg)
    }

    /**
     * Only the error's toString text reaches Dart.
     */
    override fun onRecordError(error: Throwable) {
        recordMethodChannel.invokeMethod("onRecordError", error.toString())
    }

    override fun onRecordWatting() {
        recordMethodChannel.invokeMethod("onRecordWatting", "")
    }

    /**
     * The identifier fields start empty and are filled by the delayed collection in
     * getDeviceIdentity. A non-empty oaid is what lets that call send cached values right away.
     */
    var imei = ""
    var androidID = ""
    var pseudoID = ""
    var guid = ""
    var oaid = ""
    var deviceError = ""
    /**
     * Sends the stored identifiers together with Build's brand, manufacturer and model on the main
     * channel. It doesn't post to the UI thread itself; the paths shown call it from the main
     * looper.
     */
    fun sendDeviceResult() {
        val brand = Build.BRAND
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        mainMethodChannel.invokeMethod(
            "deviceIdentityResult",
            mapOf(
                "imei" to imei,
                "androidID" to androidID,
                "pseudoID" to pseudoID,
                "guid" to guid,
                "oaid" to oaid,
                "deviceError" to deviceError,
                "brand" to brand,
                "manufacturer" to manufacturer,
                "model" to model
            )
        )
    }

    companion object {
        /**
         * Used both for the camera permission request and for the matching check in
         * onActivityResult.
         */
        const val CAMERA_REQUEST_CODE = 136

        /**
         * The single shared instance, set only by the two-argument getInstance.
         */
        private var instance: QmMethodChannel? = null

        @JvmStatic
        fun getInstance(): QmMethodChannel {
            return getInstance(null, null)
        }

        /**
         * The first call with a non-null engine creates the instance. Later calls return it and
         * ignore their arguments, so the weak activity reference stays the first one passed.
         */
        fun getInstance(activity: MainActivity?, flutterEngine: FlutterEngine?): QmMethodChannel {
            instance?.let {

            } ?: flutterEngine?.let {
                instance = QmMethodChannel(activity, it)
            }
            return instance!!
        }
    }

}
