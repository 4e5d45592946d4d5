/*
 * checks that the activity from the test base holds a record service and that channel calls return
 * version 35, an absolute storage path and an empty agreement value
 */
package com.pririvia.luping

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
}
