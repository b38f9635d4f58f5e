/*
 * Checks that TouchControls turns touch-control events into ControllerState emissions. It covers
 * buttons set and cleared by press and release, triggers at 255 or 0, and sticks scaled into the
 * signed 16-bit range. It also covers D-pad diagonals that replace the earlier direction, and
 * touchpad touches merged in from a separate stream. Each test drives the controls through send
 * and reads the latest emission, which the subscription made at construction collects. A last test
 * checks that MacAddressJsonAdapter writes a parsed address back in lower case and rejects
 * malformed ones with JsonDataException.
 */
package controller.sony.playstation.remote

import controller.sony.playstation.remote.chiaki.ControllerState
import controller.sony.playstation.remote.chiaki.ControllerState.Companion.BUTTON_BOX
import controller.sony.playstation.remote.chiaki.ControllerState.Companion.BUTTON_CROSS
import controller.sony.playstation.remote.chiaki.ControllerState.Companion.BUTTON_DPAD_DOWN
import controller.sony.playstation.remote.chiaki.ControllerState.Companion.BUTTON_DPAD_LEFT
import controller.sony.playstation.remote.chiaki.ControllerState.Companion.BUTTON_DPAD_RIGHT
import controller.sony.playstation.remote.chiaki.ControllerState.Companion.BUTTON_DPAD_UP
import controller.sony.playstation.remote.chiaki.ControllerState.Companion.BUTTON_L1
import controller.sony.playstation.remote.common.MacAddress
import controller.sony.playstation.remote.common.MacAddressJsonAdapter
import controller.sony.playstation.remote.plugins.Community
import controller.sony.playstation.remote.services.TouchControls
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TouchControlsTest {
    private val controls = TouchControls()
    /**
     * JUnit makes a fresh instance for each test, so this list holds only that test's emissions.
     */
    private val states = mutableListOf<ControllerState>()
    /**
     * Throws NoSuchElementException if nothing has been emitted yet.
     */
    private val state get() = states.last()

    init {
        // Subscribed before any send, so every emission is kept in order.
        controls.controllerState.subscribe { states += it }
    }

    private fun send(event: String, status: Boolean = true, x: Double = 0.0, y: Double = 0.0) =
        controls.onControlEvent(Community.ControlEvent().apply {
            this.event = event
            this.status = status
            // Position defaults to 0,0, so button events carry a centred position.
            position = Community.Position().apply { this.x = x; this.y = y }
        })

    @Test
    fun buttonsTriggersAndSticks() {
        send(TouchControls.BUTTON_CROSS)
        send(TouchControls.BUTTON_L1)
        send(TouchControls.BUTTON_CROSS, false)
        send(TouchControls.BUTTON_R2)
        send(TouchControls.LEFT_JOY_STICK, x = 1.0, y = -0.5)
        // Cross was released and R2 is a trigger, so only L1 stays in buttons. The stick is
        // expected as 1.0 to 32767 and -0.5 to -16383, and a pressed R2 as 255.
        assertEquals(ControllerState(buttons = BUTTON_L1, r2State = 255U, leftX = 32767, leftY = -16383), state)
        send(TouchControls.BUTTON_R2, false)
        assertEquals(0, state.r2State.toInt())
    }

    @Test
    fun dpadDiagonalsReplaceTheOldDirection() {
        send(TouchControls.DPAD_UP)
        send(TouchControls.DPAD_RIGHT_DOWN)
        // The diagonal clears UP rather than adding to it.
        assertEquals(BUTTON_DPAD_RIGHT or BUTTON_DPAD_DOWN, state.buttons)
        send(TouchControls.DPAD_LEFT_UP)
        assertEquals(BUTTON_DPAD_LEFT or BUTTON_DPAD_UP, state.buttons)
        send(TouchControls.DPAD_NONE)
        assertEquals(0U, state.buttons)
    }

    @Test
    fun touchpadTouchesJoinTheRest() {
        val touchpad = BehaviorSubject.create<ControllerState>()
        controls.addTouchPadState(touchpad)
        send(TouchControls.BUTTON_BOX)
        touchpad.onNext(ControllerState(buttons = BUTTON_L1).apply { startTouch(10U, 20U) })
        // Drops the emissions so far, so the assertions see only the reaction to the next send.
        states.clear()
        // Only BOX and CROSS are expected: the touchpad state's L1 is not carried over, only its
        // touches.
        send(TouchControls.BUTTON_CROSS)
        // One state a change, each with the touch: the stream from before the touchpad is left.
        assertEquals(listOf(BUTTON_BOX or BUTTON_CROSS), states.map { it.buttons })
        // The touch started at 10,20 takes id 0, and the second slot stays empty with id -1.
        assertEquals("[ControllerTouch(x=10, y=20, id=0), ControllerTouch(x=0, y=0, id=-1)]", state.touchpadEvent.toString())
    }

    @Test
    fun macAddressJson() {
        val adapter = Moshi.Builder().add(MacAddressJsonAdapter()).build().adapter(MacAddress::class.java)
        // Mixed-case input is written back in lower case.
        assertEquals("\"0a:bb:cc:dd:ee:ff\"", adapter.toJson(adapter.fromJson("\"0A:bb:cc:dd:ee:ff\"")))
        // Five groups, a non-hex digit and wrong grouping must each fail.
        for (bad in listOf("\"0a:bb:cc:dd:ee\"", "\"0a:bb:cc:dd:ee:fg\"", "\"0abb:cc:dd:ee:ff:0\"")) {
            assertThrows(JsonDataException::class.java) { adapter.fromJson(bad) }
        }
    }
}
