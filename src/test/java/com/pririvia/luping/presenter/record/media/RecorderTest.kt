/*
 * drives a ScreenRecorder through start, pause, resume, stop and part splitting over a fake screen
 * projection, then checks the callback order and the files it leaves. Each test builds its
 * recorder with recorder(), which wires in stateCallback; the callback turns every state change
 * into a string in events, so a test reads the stopped path from the last entry and compares the
 * whole sequence. The last test runs the permission chain with the microphone refused instead.
 */
package com.pririvia.luping.presenter.record.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import com.pririvia.luping.AppTestBase
import com.pririvia.luping.host.Device
import com.pririvia.luping.presenter.perm.PermReqChain
import com.pririvia.luping.presenter.perm.RecordScreenPermManager
import com.pririvia.luping.presenter.record.media.separator.SeparateConfig
import com.pririvia.luping.tools.MetaInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class RecorderTest : AppTestBase() {
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var recordDir: File

    /**
     * onRecording adds nothing, so events holds only state changes and the order asserts stay
     * short and exact
     */
    private val stateCallback = object : RecordStateCallback {
        override fun onStarted() { events.add("started") }
        override fun onRecording(presentationTimeUs: Long) {}
        override fun onPaused() { events.add("paused") }
        override fun onResumed() { events.add("resumed") }
        override fun onWatting() { events.add("watting") }
        override fun onError(error: Throwable) { events.add("error $error") }
        override fun onPartRecordFinish(path: String) { events.add("part $path") }
        override fun onStopped(path: String) { events.add("stopped $path") }
    }

    @Before
    fun setRecordDir() {
        // initRecordParams is sent before every test so the recorder writes here, which the first
        // test checks as the file's parent
        recordDir = File(activity.filesDir, "record").apply { mkdirs() }
        call("record", "initRecordParams", """{"recordBasePath":"${recordDir.path}"}""")
    }

    private fun projection(): MediaProjection =
        activity.getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(Activity.RESULT_OK, Intent())

    /**
     * audioType 0 gives no audio config and so a video-only file; any other value adds an AAC
     * encoder at 128 kbit/s, 44.1 kHz, two channels, while the video is always 720x1280 AVC at 4
     * Mbit/s and 30 fps
     */
    private fun recorder(audioType: Int, separate: SeparateConfig? = null): ScreenRecorder {
        val video = VideoEncodeConfig(720, 1280, 4_000_000, 30, 1, Device.AVC_ENCODER, MediaFormat.MIMETYPE_VIDEO_AVC)
        val audio = if (audioType == 0) null else AudioEncodeConfig(Device.AAC_ENCODER, MediaFormat.MIMETYPE_AUDIO_AAC,
            128_000, 44100, 2, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        return ScreenRecorder(RecorderConfig(video, audio, audioType), projection(), separate).apply { setStateCallback(stateCallback) }
    }

    /**
     * opens the finished file with MediaExtractor and counts its tracks: 2 means video plus audio,
     * 1 video only
     */
    private fun trackCount(path: String) = MediaExtractor().run { setDataSource(path); trackCount }

    @Test
    fun pausedTimeIsLeftOutOfTheRecording() {
        val recorder = recorder(audioType = 1)
        val start = System.nanoTime()
        recorder.startRecord()
        passTime(2.0)
        recorder.pauseRecord()
        val pause = System.nanoTime()
        passTime(2.0)
        recorder.resumeRecord()
        val resume = System.nanoTime()
        passTime(1.5)
        recorder.stopRecord()
        // only the running spans count: with 2.0 s up to the pause and 1.5 s after the resume,
        // recordedMs is 3500 and the duration must lie in 2800..3500, whereas counting the paused
        // 2.0 s would give about 5500 and fail
        val recordedMs = (pause - start + System.nanoTime() - resume) / 1_000_000

        val path = events.last().removePrefix("stopped ")
        assertEquals(listOf("started", "paused", "resumed", "stopped $path"), events)
        // the name is eight digits, an underscore, six digits and .mp4
        assertTrue(File(path).name.matches(Regex("\\d{8}_\\d{6}\\.mp4")))
        assertEquals(recordDir, File(path).parentFile)
        assertTrue(File(path).length() > 0)
        assertEquals(2, trackCount(path))
        val duration = MetaInfo(path).duration
        assertTrue("duration $duration of $recordedMs", duration in recordedMs - 700..recordedMs)
    }

    @Test
    fun noSoundRecordsTheVideoTrackOnly() {
        val recorder = recorder(audioType = 0)
        recorder.startRecord()
        passTime(1.5)
        recorder.stopRecord()
        val path = events.last().removePrefix("stopped ")
        assertEquals(1, trackCount(path))
        assertTrue(File(path).length() > 0)
    }

    @Test
    fun passingTheFileSizeLimitContinuesInANewFile() {
        // these separate settings must make the recorder cut a part within the 3.0 s the next line
        // allows; the part path and the final path then must differ and both hold data
        val recorder = recorder(audioType = 1, separate = SeparateConfig(1, 1200, 10))
        recorder.startRecord()
        assertTrue(passTimeUntil(3.0) { events.any { it.startsWith("part") } })
        passTime(0.5)
        recorder.stopRecord()
        val part = events.first { it.startsWith("part") }.removePrefix("part ")
        val last = events.last().removePrefix("stopped ")
        assertNotEquals(part, last)
        assertTrue(File(part).length() > 0 && File(last).length() > 0)
        // the split opens a new file without a second onStarted
        assertEquals(1, events.count { it == "started" })
        // the new part records through the same projection, which keeps the one callback
        val projection = ReflectionHelpers.getField<MediaProjection>(recorder, "mMediaProjection")
        assertEquals(1, ReflectionHelpers.getField<List<*>>(Shadow.extract(projection), "callbacks").size)
    }

    @Test
    fun aFailingMicrophoneEndsTheRecordingWithAnError() {
        // every read from the fake microphone returns ERROR_DEAD_OBJECT, so audio fails on its
        // first read and the recorder must report onError within 2.0 s
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                    AudioRecord.ERROR_DEAD_OBJECT
            }
        }
        recorder(audioType = 1).startRecord()
        assertTrue(passTimeUntil(2.0) { events.any { it.startsWith("error") } })
    }

    @Test
    fun refusedMicrophoneEndsTheChain() {
        // the projection is already in place and RECORD_AUDIO is denied, so the chain must end on
        // the audio step and report only ERROR_AUDIO_PERM_GRANT
        RecordScreenPermManager.getRecordPerm(activity).projection = projection()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        Device.userConsents = false
        val results = mutableListOf<Int>()
        PermReqChain(activity, true) { results.add(it) }.runReqChain()
        Device.settle()
        assertEquals(listOf(PermReqChain.ERROR_AUDIO_PERM_GRANT), results)
    }
}
