package com.pririvia.luping

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class StartTest : AppTestBase() {

    @Test
    fun startRegistersChannelsAndBindsTheRecordService() {
        assertNotNull(activity.recordService)
        assertEquals(35, call("main", "androidVersion").value)
        assertTrue(File(call("main", "sdcardPath").value as String).isAbsolute)
        assertEquals("", call("record", "appPrivacyAgreed").value)
    }

    @Test
    fun progressIntentAsksDartForCustomerService() {
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("progress_id", 1))
        assertEquals(1, sentToDart("toCustomService").size)
    }
}
