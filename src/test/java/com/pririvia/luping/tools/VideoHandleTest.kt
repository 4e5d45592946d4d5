/*
 * runs the record channel's handleVideo on a small fake clip and checks the results sent back to
 * Dart. makeVideo registers a three-frame video track and a silent audio track with the shadow
 * extractor under one path; handle() sends a request, waits for the first non-zero result and
 * returns every result in order, zeros being progress. The tests then read the output file the
 * final result names.
 */
package com.pririvia.luping.tools

import android.media.MediaFormat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.pririvia.luping.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

class VideoHandleTest : AppTestBase() {
    private lateinit var video: File
    /**
     * I420 is 12 bits a pixel: 640*480 luma bytes plus two quarter-size chroma planes, 460800
     * bytes a frame
     */
    private val frameSize = 640 * 480 * 3 / 2

    // a 640x480 video of three I420 frames (each luma byte holds its row) and an audio track, known to the host
    @Before
    fun makeVideo() {
        val recordDir = File(activity.filesDir, "record").apply { mkdirs() }
        call("record", "initRecordParams", """{"recordBasePath":"${recordDir.path}"}""")
        video = File(recordDir, "source.mp4")
        // luma byte i holds its row i / 640, so byte 640 starts row 1 and holds 1; chroma bytes
        // are zero
        val frame = ByteArray(frameSize) { if (it < 640 * 480) (it / 640).toByte() else 0 }
        val frames = frame + frame + frame
        video.writeBytes(frames)
        val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480)
        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameSize)
        val audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), videoFormat, frames)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), audioFormat, ByteArray(4096))
    }

    private fun handle(record: String): List<JSONObject> {
        call("record", "handleVideo", record)
        passTimeUntil(5.0) { sentToDart("handleVideoResult").any { JSON.parseObject(it as String).getIntValue("result") != 0 } }
        return sentToDart("handleVideoResult").map { JSON.parseObject(it as String) }
    }

    private fun body(result: JSONObject) = JSON.parseObject(result.getString("body"))

    @Test
    fun transposeWritesANewFileWithWidthAndHeightSwapped() {
        val result = handle("""{"videoPath":"${video.path}","videoWidth":640,"videoHeight":480,"direction":1}""").last()
        assertEquals(1, result.getIntValue("result"))
        val record = body(result)
        val output = File(record.getString("videoPath"))
        assertNotEquals(video, output)
        // transposing keeps each frame's size, so the output is the three source frames (1382400
        // bytes) plus the 4096 audio bytes
        assertEquals(video.length() + 4096, output.length())
        assertEquals(output.length(), record.getLongValue("fileSize"))
        // width and height swap and direction comes back as 0
        assertEquals(listOf(480, 640, 0), listOf(record.getIntValue("videoWidth"), record.getIntValue("videoHeight"), record.getIntValue("direction")))
    }

    @Test
    fun cropKeepsTheRectangleOfEachFrame() {
        val results = handle("""{"videoPath":"${video.path}","videoWidth":640,"videoHeight":480,"areaInfo":"0,1,320,240"}""")
        // every result before the last is progress with result 0, and there must be at least one
        assertTrue(results.dropLast(1).isNotEmpty() && results.dropLast(1).all { it.getIntValue("result") == 0 })
        val record = body(results.last())
        assertEquals(listOf(320, 240, ""), listOf(record.getIntValue("videoWidth"), record.getIntValue("videoHeight"), record.getString("areaInfo")))
        // three cropped frames, then the audio; the top offset 1 is rounded down to the even row 0
        val output = File(record.getString("videoPath")).readBytes()
        // three 320x240 I420 frames are 3 * 115200 = 345600 bytes, followed by the 4096 audio
        // bytes
        assertEquals(3 * 320 * 240 * 3 / 2 + 4096, output.size)
        // byte 320 starts the second cropped row and byte 239 * 320 the last one, so their values
        // name the source rows that were kept
        assertEquals(listOf(0, 1, 239), listOf(output[0], output[320], output[239 * 320]).map { it.toInt() and 0xff })
    }

    @Test
    fun aMissingFileGivesNothingAndABadAreaGivesTheRecordBack() {
        call("record", "handleVideo", """{"videoPath":"${video.path}.gone","direction":1}""")
        // checked at once, without passing time: nothing at all is sent for a missing file
        assertTrue(sentToDart("handleVideoResult").isEmpty())

        // an unparsable areaInfo still yields exactly one result, 1, carrying the unchanged path
        val result = handle("""{"videoPath":"${video.path}","areaInfo":"a,b,c,d"}""").single()
        assertEquals(1, result.getIntValue("result"))
        assertEquals(video.path, body(result).getString("videoPath"))
    }

    @Test
    fun aVideoTheExtractorCannotReadFails() {
        // 16 zero bytes for which the shadow extractor has no tracks
        val unreadable = File(video.parentFile, "unknown.mp4").apply { writeBytes(ByteArray(16)) }
        val result = handle("""{"videoPath":"${unreadable.path}","areaInfo":"0,0,320,240"}""").last()
        assertEquals(-1, result.getIntValue("result"))
        // the unfinished output is removed
        assertEquals(setOf("source.mp4", "unknown.mp4"), video.parentFile!!.list()!!.toSet())
    }
}
