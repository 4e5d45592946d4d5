/*
 * drives the record service through the record channel: countdown, recording, pause and resume,
 * stop and save, errors, notifications, phone calls and screen-off. Requests go in with call(),
 * what the service sends to Dart is read back per method with sentToDart, and device time moves
 * with passTime or passTimeUntil. startRecording waits for onRecordStart, so tests using it begin
 * with a running recording; params builds the request naming where recordings and screenshots go.
 */
package com.pririvia.luping.ui.service

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.telephony.TelephonyManager
import android.widget.FrameLayout
import com.alibaba.fastjson.JSON
import com.pririvia.luping.AppTestBase
import com.pririvia.luping.MainActivity
import com.pririvia.luping.R
import com.pririvia.luping.host.Device
import com.pririvia.luping.presenter.QmMethodChannel
import com.pririvia.luping.presenter.perm.RecordScreenPermManager
import com.pririvia.luping.ui.act.RecordErrorAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

class RecordServiceTest : AppTestBase() {
    private lateinit var dir: File

    @Before
    fun makeDirs() {
        // the directory is not created here; the screenshot test makes its shot folder itself
        dir = File(activity.filesDir, "luping")
    }

    /**
     * extra is pasted inside the JSON object after audioRecordType, so it must begin with a comma,
     * as in ","pauseWhenCall":true"
     */
    private fun params(extra: String = "", audioType: Int = 1) =
        """{"recordBasePath":"${dir.path}/record","screenshotBasePath":"${dir.path}/shot","audioRecordType":$audioType$extra}"""

    private fun startRecording(extra: String = "", audioType: Int = 1) {
        call("record", "startRecordService", params(extra, audioType))
        // fails the test unless onRecordStart arrives within 5.0 s
        assertTrue(passTimeUntil(5.0) { sentToDart("onRecordStart").isNotEmpty() })
    }

    @Test
    fun startCountsDownThenRecordsWithTicks() {
        call("record", "startRecordService", params())
        passTime(3.5)
        // 3.5 s is enough for exactly three countdown ticks, sent as strings, before recording
        // starts
        assertEquals(listOf("3", "2", "1"), sentToDart("onCountdown"))
        // recording ticks are sent as hh:mm:ss text, and the one-second tick must come within 3.0
        // s more
        assertTrue(passTimeUntil(3.0) { sentToDart("onRecording").contains("00:00:01") })
        assertEquals(1, sentToDart("onRecordStart").size)
        assertEquals(QmRecordService.RecordState.RECORDING, service.mRecordState)
    }

    @Test
    fun aSecondRecordingAsksForTheScreenThroughTheSameUnexportedReceiver() {
        startRecording()
        call("record", "stopRecordService")
        passTime(0.2)
        startRecording()
        // after two recordings only one receiver for SCREEN_PERM_ACTION must be registered, and
        // its flags must be RECEIVER_NOT_EXPORTED
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .filter { it.intentFilter.hasAction(RecordScreenPermManager.SCREEN_PERM_ACTION) }
        assertEquals(listOf(Context.RECEIVER_NOT_EXPORTED), receivers.map { it.flags })
    }

    @Test
    fun endingTheServiceEndsAndSavesTheRecording() {
        startRecording()
        passTime(1.0)
        // onDestroy is called directly in the middle of a recording; stop and save must each still
        // be sent once
        service.onDestroy()
        passTime(0.5)
        assertEquals(1, sentToDart("onRecordStop").size)
        assertEquals(1, sentToDart("saveRecordResult").size)
    }

    @Test
    fun refusedScreenCaptureIsARecordError() {
        // with consent refused, the error is sent at once and no countdown begins
        Device.userConsents = false
        call("record", "startRecordService", params())
        assertEquals(1, sentToDart("onRecordError").size)
        assertTrue(sentToDart("onCountdown").isEmpty())
    }

    @Test
    fun stopReturnsThePathAndSavesTheRecord() {
        startRecording()
        passTime(1.5)
        call("record", "pauseRecordService")
        passTime(0.5)
        call("record", "resumeRecordService")
        passTime(1.0)
        // stopRecordService answers with the file path; the save result follows after a short wait
        val path = call("record", "stopRecordService").value as String
        passTime(0.2)
        // pause and resume each send one empty string
        assertEquals(listOf("", ""), sentToDart("onRecordPause") + sentToDart("onRecordResume"))
        assertTrue(File(path).length() > 0)
        val record = JSON.parseObject(sentToDart("saveRecordResult").single() as String)
        assertEquals(path, record.getString("videoPath"))
        assertEquals(File(path).length(), record.getLong("fileSize"))
        // 1.5 s and 1.0 s were recorded around the 0.5 s pause, so more than 1500 ms must remain
        assertTrue(record.getLong("duration") > 1500)
        assertEquals(720, record.getIntValue("videoWidth"))
        assertEquals(1280, record.getIntValue("videoHeight"))
        assertTrue(File(record.getString("thumbPath")).exists())

        // the Dart side answers the save with a record id, which comes back as finishRecord
        call("record", "saveRecordResultCall", """{"recordID":"r1"}""")
        assertEquals(listOf("r1"), sentToDart("finishRecord"))
    }

    @Test
    fun recordResultsAskedOfDartComeBackToTheCaller() {
        val results = mutableListOf<String>()
        // the callback gets the raw JSON text that Dart returns through getRecordResultsCall
        QmMethodChannel.getInstance().getRecordResults { results.add(it) }
        assertEquals(1, sentToDart("getRecordResults").size)
        call("record", "getRecordResultsCall", """[{"recordID":"r1"}]""")
        assertEquals(listOf("""[{"recordID":"r1"}]"""), results)
    }

    @Test
    fun appSoundIsMixedWithTheMicrophoneIntoTheAudioTrack() {
        startRecording(audioType = 3)
        passTime(1.5)
        val path = call("record", "stopRecordService").value as String
        passTime(0.2)
        assertEquals(path, JSON.parseObject(sentToDart("saveRecordResult").single() as String).getString("videoPath"))
        val extractor = MediaExtractor().apply { setDataSource(path) }
        val mimes = (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) }
        assertTrue(mimes.toString(), MediaFormat.MIMETYPE_AUDIO_AAC in mimes)
    }

    @Test
    fun recorderErrorOpensTheErrorScreenWhoseButtonLeadsToCustomerService() {
        // the AVC encoder is replaced by one whose configure throws, so recording fails once the
        // countdown ends
        ShadowMediaCodec.addEncoder(Device.AVC_ENCODER, ShadowMediaCodec.CodecConfig(512, 512, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {}
            override fun onConfigured(format: android.media.MediaFormat?, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                throw IllegalStateException("encoder busy")
            }
        }))
        call("record", "startRecordService", params())
        passTime(3.5)
        assertTrue((sentToDart("onRecordError").single() as String).contains("encoder busy"))
        // after the error the service is back in INITIAL
        assertEquals(QmRecordService.RecordState.INITIAL, service.mRecordState)

        // the error screen must be among the intents the app started
        val errorIntent = started.single { it.component?.className == RecordErrorAct::class.java.name }
        val errorAct = Robolectric.buildActivity(RecordErrorAct::class.java, errorIntent).setup().get()
        errorAct.findViewById<android.view.View>(R.id.btn_to_custom)!!.performClick()
        val toMain = shadowOf(errorAct).nextStartedActivity
        // progress_id 1 reaches the main activity, and delivering that intent sends
        // toCustomService to Dart
        assertEquals(1, toMain.getIntExtra("progress_id", 0))
        controller.newIntent(toMain)
        assertEquals(1, sentToDart("toCustomService").size)
    }

    @Test
    fun floatMenuStartAsksDartAndNoAuthLeadsToBuyVip() {
        // onStart from the float menu asks Dart through tryStartRecord; noAuthRecord must then
        // send buyVip and start the main activity
        service.onStart()
        Device.settle()
        assertEquals(1, sentToDart("tryStartRecord").size)
        call("record", "noAuthRecord")
        assertEquals(1, sentToDart("buyVip").size)
        assertTrue(started.any { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun screenshotIsSavedAndSentToDart() {
        call("record", "initRecordParams", params())
        File(dir, "shot").mkdirs()
        service.screenShot()
        // the screen keeps sending frames while the main thread's clock stands still: one screenshot all the same
        Device.settle()
        // the sleep lets 2.5 s of real time pass for work on other threads while device time stays
        // put, and the wait below still expects a single screenshot
        Thread.sleep(2500)
        assertTrue(passTimeUntil(3.0) { sentToDart("saveScreenshot").isNotEmpty() })
        val picture = JSON.parseObject(sentToDart("saveScreenshot").single() as String)
        val file = File(picture.getString("filePath"))
        assertEquals(File(dir, "shot"), file.parentFile)
        assertTrue(file.name.endsWith(".jpg") && file.length() > 0)
    }

    private fun foregroundLayout(): Int = shadowOf(service).lastForegroundNotification.contentView.layoutId

    /**
     * in INITIAL the foreground notification is clicked, otherwise the last posted one; its
     * RemoteViews are inflated into a FrameLayout, the view clicked, and the last service intent
     * the click started is handed to onStartCommand by the test itself
     */
    private fun clickNotification(viewId: Int) {
        val notification: Notification = shadowOf(service).lastForegroundNotification
        val app = RuntimeEnvironment.getApplication()
        val views = (if (service.mRecordState == QmRecordService.RecordState.INITIAL) notification.contentView
            else shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.last().contentView)
            .apply(app, FrameLayout(app))
        views.findViewById<android.view.View>(viewId)!!.performClick()
        // generateSequence drains the started-service queue until it yields null, keeping the last
        // intent
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        service.onStartCommand(intent, 0, 1)
        Device.settle()
    }

    @Test
    fun notificationFollowsTheStateAndItsButtonsAct() {
        // the init layout shows before recording; recording switches to the recording layout and
        // the pause button to the paused one
        assertEquals(true, call("record", "trySetupNotificationStatus", true).value)
        assertEquals(true, call("record", "isServiceForegroundOpen").value)
        assertEquals(R.layout.notification_init_layout, foregroundLayout())

        startRecording()
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java))
        assertEquals(R.layout.notification_recording_layout, manager.allNotifications.last().contentView.layoutId)
        clickNotification(R.id.tv_pause)
        assertEquals(QmRecordService.RecordState.PAUSED, service.mRecordState)
        assertEquals(R.layout.notification_paused_layout, manager.allNotifications.last().contentView.layoutId)

        call("record", "trySetupNotificationStatus", false)
        assertEquals(false, call("record", "isServiceForegroundOpen").value)
    }

    @Test
    fun aCallPutsTheRecordingOnHoldUntilItEnds() {
        // with pauseWhenCall a ringing phone puts the recording in WATTING and an idle phone
        // resumes it
        startRecording(""","pauseWhenCall":true""")
        val telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        Device.settle()
        assertEquals(1, sentToDart("onRecordWatting").size)
        assertEquals(QmRecordService.RecordState.WATTING, service.mRecordState)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        Device.settle()
        assertEquals(1, sentToDart("onRecordResume").size)
        assertEquals(QmRecordService.RecordState.RECORDING, service.mRecordState)
    }

    @Test
    fun screenOffStopsTheRecording() {
        startRecording(""","stopWhenScreenOff":true""")
        // with stopWhenScreenOff the screen-off broadcast ends the recording and saves it, each
        // sent once
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        passTime(0.3)
        assertEquals(1, sentToDart("onRecordStop").size)
        assertEquals(1, sentToDart("saveRecordResult").size)
    }
}
