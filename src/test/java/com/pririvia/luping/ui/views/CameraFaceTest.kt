/*
 * Drives the camera overlay through the record channel's setupFaceStatus and getFaceStatus calls,
 * and checks its windows, broadcasts and camera state. The helpers read open FloatCameraView
 * windows from the window manager's shadow, count face-switch broadcasts, and pull a window's
 * Camera2Helper out by reflection, so the asserts can see state the app keeps private. One test
 * opens and closes the window; the other two show a missing camera or overlay permission holding
 * the window back until it is granted.
 */
package com.pririvia.luping.ui.views

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.pririvia.luping.AppTestBase
import com.pririvia.luping.host.Device
import com.pririvia.luping.tools.util.Camera2Helper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

class CameraFaceTest : AppTestBase() {

    private fun faceWindows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.filterIsInstance<FloatCameraView>()

    /**
     * Counts every broadcast with this action since the application started, so it grows by one
     * per switch: 1 after opening, 2 after closing.
     */
    private fun faceSwitchBroadcasts() =
        shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.count { it.action == FloatWindowManager.FACE_SWTICH_ACTION }

    private fun camera(face: View) = ReflectionHelpers.getField<Camera2Helper>(face, "camera2Helper")

    @Test
    fun faceWindowOpensAndCloses() {
        assertEquals(true, call("record", "setupFaceStatus", true).value)
        assertEquals(1, faceWindows().size)
        assertEquals(true, call("record", "getFaceStatus").value)
        assertEquals(1, faceSwitchBroadcasts())

        // camera "1" opens and its preview session runs on the window's texture
        val helper = camera(faceWindows().single())
        // The session comes asynchronously, so time passes in steps for at most 3 seconds; a false
        // result means it never came.
        assertTrue(passTimeUntil(3.0) { ReflectionHelpers.getField<CameraCaptureSession?>(helper, "mCaptureSession") != null })
        val device = ReflectionHelpers.getField<CameraDevice>(helper, "mCameraDevice")
        assertEquals("1", device.id)

        // the preview fills the window's width, its height follows the camera's picture
        val face = faceWindows().single() as ViewGroup
        // Child 0 is the preview; a positive height means a real size was set, since MATCH_PARENT
        // and WRAP_CONTENT are the negative values -1 and -2.
        assertTrue(face.getChildAt(0).layoutParams.height > 0)

        // the turn button turns the window a quarter a tap
        val turn = ((face.getChildAt(2) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as RelativeLayout
        turn.performClick()
        turn.performClick()
        // Two taps of 90 degrees each give 180.
        assertEquals(180f, face.rotation)

        assertEquals(true, call("record", "setupFaceStatus", false).value)
        assertTrue(faceWindows().isEmpty())
        assertEquals(false, call("record", "getFaceStatus").value)
        assertEquals(2, faceSwitchBroadcasts())
        // The helper drops its device, and the old device refuses new requests: a closed
        // CameraDevice throws IllegalStateException.
        assertEquals(null, ReflectionHelpers.getField<CameraDevice?>(helper, "mCameraDevice"))
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
    }

    @Test
    fun withoutCameraPermissionTheWindowOpensOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        call("record", "setupFaceStatus", true)
        assertTrue(faceWindows().isEmpty())
        val request = shadowOf(activity).lastRequestedPermission
        // The app asks with code 136, and the result below must carry the same code.
        assertEquals(136, request.requestCode)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The grant is delivered to the activity by hand; the window appears only once
        // Device.settle() has run what is due on the main thread.
        activity.onRequestPermissionsResult(136, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Device.settle()
        assertEquals(1, faceWindows().size)
    }

    @Test
    fun withoutOverlayPermissionTheWindowOpensWhenTheAppComesBackWithIt() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission the call answers false and opens nothing; the pause and
        // resume below make the activity check again when it comes back.
        assertEquals(false, call("record", "setupFaceStatus", true).value)
        controller.pause()
        ShadowSettings.setCanDrawOverlays(true)
        controller.resume()
        Device.settle()
        assertEquals(1, faceWindows().size)
    }
}
