/*
 * Checks the app's answers to device and codec queries on the main and record channels against the
 * simulated Device, and calls two RecordUtils size helpers directly. Each channel test goes
 * through AppTestBase.call and compares either the reply value or what the app sent to Dart.
 */
package com.pririvia.luping

import android.content.Intent
import com.alibaba.fastjson.JSON
import com.pririvia.luping.host.Device
import com.pririvia.luping.tools.RecordUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

class QueryJobsTest : AppTestBase() {

    @Test
    fun deviceIdentityArrivesASecondLaterWithTheSameGuid() {
        // The identity does not come in the reply. It is sent to Dart as deviceIdentityResult only
        // after simulated time passes, so there is none right after the call.
        call("main", "getDeviceIdentity")
        assertTrue(sentToDart("deviceIdentityResult").isEmpty())
        passTime(1.1)
        call("main", "getDeviceIdentity")
        passTime(1.1)
        val results = sentToDart("deviceIdentityResult").map { it as Map<*, *> }
        assertEquals(2, results.size)
        assertEquals("5a3c9e1d2b7f4e60", results[0]["androidID"])
        assertTrue((results[0]["pseudoID"] as String).isNotEmpty())
        // The second request must report the same guid as the first.
        assertEquals(results[0]["guid"], results[1]["guid"])
        assertTrue((results[0]["deviceError"] as String).contains("no OAID provider"))
    }

    @Test
    fun manufactureFollowsTheBuildValues() {
        // Under the default build the result is other; once Xiaomi is set, it comes back
        // lower-cased.
        assertEquals("other", call("record", "manufacture").value)
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals("xiaomi", call("record", "manufacture").value)
    }

    @Test
    fun videoEncoderQueries() {
        assertEquals(Device.AVC_ENCODER, call("record", "getVideoEncoders").value)
        // Profiles come back joined by '#', and an unknown encoder gives an empty string rather
        // than an error.
        assertEquals("AVCProfileBaseline-AVCLevel41#AVCProfileHigh-AVCLevel41",
            call("record", "getAVCProfiles", Device.AVC_ENCODER).value)
        assertEquals("", call("record", "getAVCProfiles", "no.such.encoder").value)
        assertEquals(true, call("record", "isSizeSupported", "1280x720").value)
        assertEquals(false, call("record", "isSizeSupported", "4096x2160").value)
        assertEquals(1280, call("record", "checkResolution", mapOf("width" to 720, "direction" to 0)).value)
    }

    @Test
    fun audioEncoderQueries() {
        assertEquals(Device.AAC_ENCODER, call("record", "getAudioEncoders").value)
        assertEquals("8000#11025#16000#22050#32000#44100#48000", call("record", "getAudioSampleRates", Device.AAC_ENCODER).value)
        assertEquals("80#160#240#320#400#480", call("record", "getAudioBitrates", Device.AAC_ENCODER).value)
        assertEquals("", call("record", "getAudioBitrates", "no.such.encoder").value)
        assertTrue((call("record", "getAACProfiles").value as String).split("#").contains("AACObjectLC"))
    }

    @Test
    fun installedAppsLeaveOutSystemAppsAndHomeStartsTheLauncher() {
        // The reply is a JSON array string, and only each entry's packageName is compared.
        val apps = JSON.parseArray(call("record", "getInstalledApps").value as String).map { (it as Map<*, *>)["packageName"] }
        assertTrue(apps.contains("com.example.notes"))
        assertFalse(apps.contains("com.android.settings"))

        call("record", "toHome")
        // single() fails unless exactly one activity was started, and that one must be the home
        // intent.
        val home = started.single()
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun adjustStrideRoundsUpToSixteen() {
        assertEquals(720, RecordUtils.adjustStride(720))
        // 720 is already a multiple of 16 (45 x 16), while 1057 rounds up to 1072 (67 x 16).
        assertEquals(1072, RecordUtils.adjustStride(1057))
    }

    // 720x1560: 1080 wide gives 2352 high, past the encoder; the 16:9 fallback gives 896x1920
    @Test
    @Config(qualifiers = "w360dp-h780dp-xhdpi")
    fun resolutionFallsBackToSixteenByNine() {
        // first holds the height; for the 2160 request it is -1, which the test expects when no
        // supported height is found.
        assertEquals(1920, RecordUtils.obtainSupportRecordHeight(1080, 0).first)
        assertEquals(-1, RecordUtils.obtainSupportRecordHeight(2160, 0).first)
    }
}
