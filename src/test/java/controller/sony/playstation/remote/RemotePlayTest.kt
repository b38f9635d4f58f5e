/*
 * Exercises MainActivity's remote play features through Pigeon: discovery, registration,
 * streaming, controls and the touchpad. Results come back as Api.notify… messages, which the
 * helpers await one at a time, or as log lines. The last test drives a TouchpadView directly,
 * without the activity.
 */
package controller.sony.playstation.remote

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.util.Base64
import android.view.MotionEvent
import android.view.TextureView
import controller.sony.playstation.remote.chiaki.ControllerState
import controller.sony.playstation.remote.custom.TouchpadView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import java.io.File

/** The remote play jobs through MainActivity's Pigeon channels, on consoles from stubs/consoles.txt. */
@RunWith(RobolectricTestRunner::class)
class RemotePlayTest {
    /**
     * Every registration starts from this PS4, and tests override single fields with +.
     */
    private val ps4 = mapOf("host" to "ps4.local", "type" to "PS4_GE_8", "isPS5" to false, "broadcast" to false,
        "psnId" to "1", "pin" to "12345678")

    @After
    fun clearConsoles() {
        // Cleared so that later tests don't see this test's consoles.
        System.clearProperty("consoles")
    }

    /**
     * Gives the next stream state as "state errorCode", for example "StreamStateQuit 1".
     */
    private fun Dart.state() = (await("notifyStreamState") as Map<*, *>).let { "${it["state"]} ${it["errorCode"]}" }

    /**
     * Registers the PS4 and returns the device map from the success message.
     */
    private fun Dart.registered() = call("registDevice", ps4).let { await("notifyDeviceRegistSuccess") as Map<*, *> }

    private fun consoleLog() = ShadowLog.getLogsForTag("ChiakiNative").joinToString("\n") { it.msg }

    @Test
    fun pigeonCallThatThrowsGetsAnErrorReply() {
        // onSwitchTouchPad throws before any touchpad view exists, and Pigeon reports the
        // exception's simple class name as the code.
        val error = Dart().call("onSwitchTouchPad")["error"] as Map<*, *>
        assertEquals("UninitializedPropertyAccessException", error["code"])
    }

    @Test
    fun discoveryReportsFoundAndRemovedConsolesAndPauses() {
        val file = File.createTempFile("consoles", ".txt")
        // Each round reads the file: it is replaced whole, never seen half written.
        fun write(text: String) = File("${file.path}.new").apply { writeText(text) }.renameTo(file)
        // The file has one console per line, comma-separated; b's type is PS5, so it is the one
        // with isPS5 true.
        write("a,A,PS4,a.local,1\nb,B,PS5,b.local,2\n")
        System.setProperty("consoles", file.path)
        val dart = Dart()
        assertEquals(null, dart.call("stopDiscover")["error"])
        dart.call("startDiscover")
        // The order in which consoles are found is not fixed, so they are keyed by id.
        val found = List(2) { dart.await("notifyDeviceFound") as Map<*, *> }.associate { it["id"] to it["isPS5"] }
        assertEquals(mapOf("a" to false, "b" to true), found)
        write("b,B,PS5,b.local,2\n")
        assertEquals("a", (dart.await("notifyDeviceRemove") as Map<*, *>)["id"])
        dart.call("stopDiscover")
        write("")
        // 1500 ms spans more than one 1000 ms round, yet nothing arrives after stopDiscover.
        dart.run(1500)
        assertTrue(dart.received.isEmpty())
        dart.call("startDiscover")
        // b was still remembered, so the first round after the restart, which runs at once,
        // removes it.
        assertEquals("b", (dart.await("notifyDeviceRemove") as Map<*, *>)["id"])
    }

    @Test
    fun registrationSucceedsFailsErrsAndCancels() {
        val dart = Dart()
        val device = dart.registered()
        assertEquals(true, device["isRegisted"])
        // Base64 flag 0 is DEFAULT, and the key must be 16 bytes.
        assertEquals(16, Base64.decode(device["rpRegistKey"] as String, 0).size)
        // A wrong pin fails, a different psnId errs, and destroying the activity during a
        // registration cancels it.
        dart.call("registDevice", ps4 + ("pin" to "11111111"))
        dart.await("notifyDeviceRegistFailed")
        dart.call("registDevice", ps4 + ("psnId" to "me"))
        dart.await("notifyRegistError")
        dart.call("registDevice", ps4)
        dart.controller.destroy()
        dart.await("notifyDeviceRegistCanceled")
    }

    @Test
    fun registrationTargetAndPsnIdFollowTheDeviceType() {
        val dart = Dart()
        // Targets containing PS4 await success and PS5_1 awaits failure. PS4_LT_7 sends the online
        // id in Base64, and PS4_GE_7 sends the account id in hex.
        for ((type, isPS5, expected) in listOf(
            Triple("PS4_LT_7", false, "target PS4_8 host ps4.local broadcast false online id AQAAAAAAAAA= account id null"),
            Triple("PS4_GE_7", false, "target PS4_9 host ps4.local broadcast false online id null account id 0100000000000000"),
            Triple("PS4_GE_8", true, "target PS5_1"),
            Triple("other", false, "target PS5_1"))) {
            // The log is cleared each round so that entry 0 is this round's line.
            ShadowLog.clear()
            dart.call("registDevice", ps4 + mapOf("type" to type, "isPS5" to isPS5))
            dart.await(if (expected.contains("PS4")) "notifyDeviceRegistSuccess" else "notifyDeviceRegistFailed")
            assertTrue(ShadowLog.getLogsForTag("PsControllerService")[0].msg.contains("Regist: $expected"))
        }
    }

    @Test
    fun streamConnectsRumblesAndStops() {
        val dart = Dart()
        val device = dart.registered()
        // The view exists before startStream, and the listener check shows that the stream
        // attached to it.
        val view = dart.createView("plugins.flutter.io/textureview", 1, null) as TextureView
        dart.call("startStream", device + ("broadcast" to true))
        // Idle is the state subject's starting value.
        assertEquals("StreamStateIdle null", dart.state())
        assertEquals("StreamStateConnected null", dart.state())
        assertNotNull(view.surfaceTextureListener)
        // Pressing L2 makes the console rumble, and the vibration lasts 1000 ms.
        dart.call("onControlEvent", mapOf("event" to "BUTTON_L2", "status" to true))
        dart.run(50)
        val vibrator = shadowOf(dart.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)
        assertEquals(1000L, vibrator.milliseconds)
        dart.call("stopStream")
        // 1 is QuitReason.STOPPED.
        assertEquals("StreamStateQuit 1", dart.state())
    }

    @Test
    fun sessionQuitsOnWrongKeyOrHostAndFailsOnBadKeys() {
        val dart = Dart()
        val device = dart.registered()
        // Reusing rpRegistKey as rpKey quits with 2, SESSION_REQUEST_UNKNOWN. An unknown host
        // quits with 3, SESSION_REQUEST_CONNECTION_REFUSED. A short or missing key fails at
        // create.
        for ((change, expected) in listOf(
            mapOf("rpKey" to device["rpRegistKey"]) to "StreamStateQuit 2",
            mapOf("host" to "nowhere.local") to "StreamStateQuit 3",
            mapOf("rpKey" to "AAAA") to "StreamStateCreateError null",
            mapOf("rpKey" to null) to "StreamStateCreateError null")) {
            dart.received.clear()
            dart.call("startStream", device + change)
            dart.run(20)
            assertEquals(expected, dart.received.map { it.second as Map<*, *> }.last().let { "${it["state"]} ${it["errorCode"]}" })
            // Stopping clears the session, so resume does not ignore the next startStream.
            dart.call("stopStream")
            dart.run(20)
        }
    }

    @Test
    fun controlsMotionAndTouchpadReachTheConsole() {
        val dart = Dart()
        val sensors = shadowOf(dart.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // The gyroscope is added before the stream starts, so registerSensorListener finds it.
        val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { sensors.addSensor(it) }
        // The pad is half the console's 1920×942, so touch coordinates double.
        val pad = dart.createView("plugins.flutter.io/touchpadview", 2, null).apply { layout(0, 0, 960, 471) }
        dart.call("startStream", dart.registered())
        dart.call("onControlEvent", mapOf("event" to "BUTTON_CROSS", "status" to true))
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, floatArrayOf(1f, 2f, 3f)).build())
        assertTrue(consoleLog().contains("buttons 0x1 l2 0 r2 0 left 0,0 right 0,0 touches [] gyro 1.0,2.0,3.0"))
        dart.call("onSwitchTouchPad")
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 480f, 235f, 0))
        // 480,235 on the half-size pad becomes 960,470 with touch id 0, while the button and the
        // gyro values are still held.
        assertTrue(consoleLog().contains("buttons 0x1 l2 0 r2 0 left 0,0 right 0,0 touches [0@960,470] gyro 1.0"))
    }

    @Test
    fun touchpadKeepsTwoTouchesAndFreesASlotOnUp() {
        // The pad is laid out at the console's size, so x passes through unchanged.
        val pad = TouchpadView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 1920, 942) }
        var state = ControllerState()
        pad.controllerState.subscribe { state = it }
        // Builds one event with the given pointer ids and x values, all at y 5.
        fun touch(action: Int, ids: IntArray, vararg xs: Float) = pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
            ids.size, ids, Array(ids.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 5f } }, 0, 1f, 1f, 0, 0, 0, 0))
        val pointerDown = MotionEvent.ACTION_POINTER_DOWN
        touch(MotionEvent.ACTION_DOWN, intArrayOf(0), 10f)
        // The pointer index sits above bit 8 of the action, so this is index 1.
        touch(pointerDown or (1 shl 8), intArrayOf(0, 1), 10f, 20f)
        // A third finger gets no touch, so only ids 0 and 1 remain.
        touch(pointerDown or (2 shl 8), intArrayOf(0, 1, 2), 10f, 20f, 30f)
        assertEquals("0@10 1@20", state.touchpadEvent.joinToString(" ") { "${it.id}@${it.x}" })
        // Lifts index 0, which is pointer 0, and frees touch 0.
        touch(MotionEvent.ACTION_POINTER_UP, intArrayOf(0, 1, 2), 10f, 20f, 30f)
        // Pointer 2 was never tracked, so only touch 1 moves, to x 25.
        touch(MotionEvent.ACTION_MOVE, intArrayOf(1, 2), 25f, 35f)
        touch(pointerDown or (2 shl 8), intArrayOf(1, 2, 3), 25f, 35f, 40f)
        // Pointer 3 takes the freed first slot with the new id 2.
        assertEquals("2@40 1@25", state.touchpadEvent.joinToString(" ") { "${it.id}@${it.x}" })
    }
}
