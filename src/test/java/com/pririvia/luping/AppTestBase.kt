/*
 * Base for Robolectric tests that start MainActivity on the simulated Device and act as the Dart
 * end of the Flutter method channels. Before each test it resets app singletons, launches the
 * activity and records every call the app sends to Dart; after each test it stops any recording.
 * Tests use call to invoke a channel method as Dart would, read what reached Dart with sentToDart,
 * and move simulated time with passTime or passTimeUntil. Device.settle runs pending work so that
 * replies given during it are in place when call returns.
 */
package com.pririvia.luping

import com.pririvia.luping.host.Device
import com.pririvia.luping.presenter.DeviceDao
import com.pririvia.luping.presenter.QmMethodChannel
import com.pririvia.luping.presenter.perm.RecordScreenPermManager
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer

/**
 * Launches MainActivity on the host phone (Device) and plays the Dart side of the channels.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected lateinit var controller: ActivityController<MainActivity>
    protected lateinit var activity: MainActivity
    protected val toDart = CopyOnWriteArrayList<MethodCall>()
    /** activities the app started that the user (Device) does not answer */
    protected val started = CopyOnWriteArrayList<Intent>()
    /**
     * The !! throws if the activity has no recordService at the time of access.
     */
    protected val service get() = activity.recordService!!

    /**
     * replied stays false if the app never answered. Otherwise value holds a success result, or
     * error holds the code and message, or notImplemented.
     */
    class Reply {
        var replied = false
        var value: Any? = null
        var error: String? = null
    }

    @Before
    fun launchApp() {
        // app singletons outlive a test in Robolectric's sandbox
        ReflectionHelpers.setStaticField(QmMethodChannel::class.java, "instance", null)
        DeviceDao.instance = null
        ReflectionHelpers.setStaticField(RecordScreenPermManager::class.java, "hasRegistered", false)
        ReflectionHelpers.setStaticField(RecordScreenPermManager::class.java, "mCode", 0)
        ReflectionHelpers.setStaticField(RecordScreenPermManager::class.java, "mData", null)
        // The projection held by the permission object is cleared too, so none carries over from
        // an earlier test.
        RecordScreenPermManager.getRecordPerm(RuntimeEnvironment.getApplication()).projection = null
        Device.setUp()
        // This is set before the activity is built, so intents started during launch are also
        // recorded.
        Device.onActivityStarted = Consumer { started.add(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Calls the app makes to Dart during setup(), before this handler is installed, are not
        // captured in toDart.
        activity.flutterEngine.dartExecutor.binaryMessenger.setDartSide { _, call -> toDart.add(call) }
        Device.settle()
    }

    @After
    fun stopRecording() {
        activity.recordService?.stopRecord()
        Device.settle()
    }

    protected fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        // Channel names get the com.pririvia.luping/ prefix, so call("record", ...) targets
        // com.pririvia.luping/record.
        activity.flutterEngine.dartExecutor.binaryMessenger.callFromDart("com.pririvia.luping/$channel", method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply.replied = true
                    reply.value = result
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply.replied = true
                    reply.error = "$errorCode $errorMessage"
                }

                override fun notImplemented() {
                    reply.replied = true
                    reply.error = "notImplemented"
                }
            })
        // Only replies given while settling are in the returned Reply; its fields are set by the
        // callbacks above.
        Device.settle()
        return reply
    }

    /** arguments of each call the app made to Dart with this method */
    protected fun sentToDart(method: String): List<Any?> = toDart.filter { it.method == method }.map { it.arguments }

    protected fun passTime(seconds: Double) = Device.passTime(seconds)

    /** lets time pass until the condition holds (at most the given seconds) */
    protected fun passTimeUntil(seconds: Double, condition: () -> Boolean): Boolean {
        var left = seconds
        // Time advances in 0.2 s steps, so timing is only as fine as that step. The result is a
        // final check of the condition, so false means it still did not hold when the time ran
        // out.
        while (!condition() && left > 0) {
            passTime(0.2)
            left -= 0.2
        }
        return condition()
    }
}
