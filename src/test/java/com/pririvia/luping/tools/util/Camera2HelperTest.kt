/*
 * checks Camera2Helper against Robolectric's camera: which camera opens, how stop and start pair
 * up, and how getBestSupportedSize picks a preview size. Each test builds a helper with helper()
 * and waits with passUntil, while the listener writes opened, closed and error events into one
 * list.
 */
package com.pririvia.luping.tools.util

import android.graphics.Point
import android.hardware.camera2.CameraDevice
import android.util.Size
import android.view.TextureView
import com.pririvia.luping.host.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class Camera2HelperTest {
    private val events = CopyOnWriteArrayList<String>()

    private val listener = object : Camera2Listener {
        override fun onCameraOpened(cameraDevice: CameraDevice?, cameraId: String?, previewSize: Size?, displayOrientation: Int, isMirror: Boolean) {
            // the entry names the camera id, preview size and mirror flag, so a test can check
            // which camera came up
            events.add("opened $cameraId $previewSize mirror=$isMirror")
        }

        override fun onPreview(y: ByteArray?, u: ByteArray?, v: ByteArray?, previewSize: Size?, yRowStride: Int, uRowStride: Int, vRowStride: Int) {}

        override fun onCameraClosed() {
            events.add("closed")
        }

        override fun onCameraError(e: Exception?) {
            events.add("error $e")
        }
    }

    @Before
    fun setUp() = Device.setUp()

    private fun helper(cameraId: String) = Camera2Helper.Builder()
        .cameraListener(listener)
        .specificCameraId(cameraId)
        .context(RuntimeEnvironment.getApplication())
        .previewOn(TextureView(RuntimeEnvironment.getApplication()))
        .previewViewSize(Point(240, 240))
        .build()

    /**
     * up to 50 steps of 0.1 s of device time; it returns without failing, so the assertions after
     * it report a timeout
     */
    private fun passUntil(condition: () -> Boolean) {
        for (i in 0 until 50) {
            if (condition()) return
            Device.passTime(0.1)
        }
    }

    @Test
    fun fallsBackToTheFirstCameraWhenTheIdIsAbsent() {
        val helper = helper("7")
        helper.start()
        passUntil { events.isNotEmpty() }
        // id 7 is not offered, so camera 1 must open instead
        assertTrue(events.single(), events.single().startsWith("opened 1 "))
        helper.release()
    }

    @Test
    fun startAgainAfterStopReopensTheCamera() {
        val helper = helper("1")
        helper.start()
        passUntil { events.isNotEmpty() }
        helper.stop()
        helper.start()
        passUntil { events.size == 3 }
        // the three events must be opened, closed, opened
        assertEquals(listOf(true, false, true), events.map { it.startsWith("opened") })
        helper.release()
    }

    @Test
    fun aCameraThatOpensAfterStopIsClosed() {
        val helper = helper("1")
        // start and stop run back to back while this thread holds the helper's lock, so any code
        // synchronizing on the helper waits until both have returned; the camera that opens
        // afterwards must be closed without an opened event
        synchronized(helper) {
            helper.start()
            helper.stop()
        }
        Device.passTime(0.5)
        assertEquals(null, ReflectionHelpers.getField<CameraDevice?>(helper, "mCameraDevice"))
        assertTrue(events.isEmpty())
        helper.release()
    }

    @Test
    fun picksTheSupportedSizeNearestTheAskedOne() {
        val sizes = arrayOf(Size(1920, 1080), Size(640, 480), Size(320, 240))
        // the point's x is matched to the size's height: (480, 640) gives 640x480, and with no
        // sizes at all (360, 640) comes back as 640x360
        assertEquals(Size(320, 240), Camera2Helper.getBestSupportedSize(sizes, Point(300, 300)))
        assertEquals(Size(640, 480), Camera2Helper.getBestSupportedSize(sizes, Point(480, 640)))
        assertEquals(Size(640, 360), Camera2Helper.getBestSupportedSize(null, Point(360, 640)))
    }
}
