/*
 * Turns on-screen control events into a ControllerState and publishes it as an observable stream.
 * onControlEvent picks a helper by the event's name string, and each helper assigns a modified
 * copy of the current state, whose setter emits only on a real change. controllerState follows
 * whichever source stream controllerStateProxy last received. That is the own-state subject at
 * first, or, after addTouchPadState, that subject combined with touchpad events from another
 * stream.
 */
package controller.sony.playstation.remote.services

import controller.sony.playstation.remote.chiaki.ControllerState
import controller.sony.playstation.remote.plugins.Community
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.Observables
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

class TouchControls {
    /**
     * The setter compares by equality before assigning, so an event that leaves the state
     * unchanged, such as releasing an already released button, pushes nothing downstream.
     */
    private var ownControllerState = ControllerState()
        set(value) {
            val notify = field != value
            field = value
            if(notify){
                ownControllerStateSubject.onNext(value)
            }
        }

    /**
     * A BehaviorSubject replays its latest value, so a late subscriber gets the current state at
     * once.
     */
    private val ownControllerStateSubject : Subject<ControllerState> = BehaviorSubject.create()
    /**
     * Holds the current source stream; the switchMap in controllerState unsubscribes from the old
     * source whenever a new one is pushed here.
     */
    private val controllerStateProxy : Subject<Observable<ControllerState>> = BehaviorSubject.create()

    /**
     * Scales a stick position by Short.MAX_VALUE and truncates it, for example 0.5f gives 16383.5,
     * then 16383, and -1f gives -32767.
     */
    private val _quantizeStick = { f: Float -> (Short.MAX_VALUE * f).toInt().toShort() }

    /**
     * Seeding both subjects makes controllerState emit the initial state before any event arrives.
     */
    init {
        ownControllerStateSubject.onNext(ownControllerState)
        controllerStateProxy.onNext(ownControllerStateSubject)
    }

    /**
     * A press ORs the mask in and a release ANDs with its inverse, so other held buttons stay set;
     * pressing an already pressed button yields an equal state and no emission.
     */
    private fun buttonStateChanged(buttonMask : UInt, pressed : Boolean){
        ownControllerState = ownControllerState.copy(
                buttons = if(pressed) ownControllerState.buttons or buttonMask else ownControllerState.buttons and buttonMask.inv()
        )

    }

    // Clears all d-pad bits, then sets the ones for the given direction
    private fun dpadStateChanged(value : String?){
        // The infix and/or calls run left to right, so all four d-pad bits are cleared before the
        // when result is ORed in; DPAD_NONE falls to else and gives 0U, leaving the d-pad
        // released.
        ownControllerState = ownControllerState.copy(
                buttons = ownControllerState.buttons and
                        ControllerState.BUTTON_DPAD_LEFT.inv() and
                        ControllerState.BUTTON_DPAD_RIGHT.inv() and
                        ControllerState.BUTTON_DPAD_UP.inv() and
                        ControllerState.BUTTON_DPAD_DOWN.inv() or when(value){
                    DPAD_UP -> ControllerState.BUTTON_DPAD_UP
                    DPAD_DOWN -> ControllerState.BUTTON_DPAD_DOWN
                    DPAD_LEFT -> ControllerState.BUTTON_DPAD_LEFT
                    DPAD_RIGHT -> ControllerState.BUTTON_DPAD_RIGHT
                    DPAD_LEFT_UP -> ControllerState.BUTTON_DPAD_LEFT or ControllerState.BUTTON_DPAD_UP
                    DPAD_LEFT_DOWN -> ControllerState.BUTTON_DPAD_LEFT or ControllerState.BUTTON_DPAD_DOWN
                    DPAD_RIGHT_UP -> ControllerState.BUTTON_DPAD_RIGHT or ControllerState.BUTTON_DPAD_UP
                    DPAD_RIGHT_DOWN -> ControllerState.BUTTON_DPAD_RIGHT or ControllerState.BUTTON_DPAD_DOWN
                    else -> 0U
                }
        )
    }

    /**
     * combineLatest emits only once both streams have emitted, taking touchpadEvent from
     * touchState and every other field from the own state. A second call replaces the earlier
     * touch stream rather than adding to it.
     */
    fun addTouchPadState(touchState: Observable<ControllerState>) {
        val combinedControllerState = Observables.combineLatest(ownControllerStateSubject, touchState) { ownState, touchState ->
            ownState.copy(touchpadEvent = touchState.touchpadEvent)
        }
        controllerStateProxy.onNext(combinedControllerState)
    }

    /**
     * Each read builds a new switchMap chain over the proxy.
     */
    val controllerState: Observable<ControllerState>
        get() = controllerStateProxy.switchMap { it }

    /**
     * A null event or an unmatched name falls through every branch and leaves the state untouched.
     */
    fun onControlEvent(event : Community.ControlEvent?){
        when(event?.event){
            DPAD_NONE,
            DPAD_UP,
            DPAD_DOWN,
            DPAD_LEFT,
            DPAD_RIGHT,
            DPAD_LEFT_UP,
            DPAD_LEFT_DOWN,
            DPAD_RIGHT_UP,
            DPAD_RIGHT_DOWN -> dpadStateChanged(event.event)
            BUTTON_BOX -> buttonStateChanged(ControllerState.BUTTON_BOX, event.status)
            BUTTON_CROSS -> buttonStateChanged(ControllerState.BUTTON_CROSS, event.status)
            BUTTON_MOON -> buttonStateChanged(ControllerState.BUTTON_MOON, event.status)
            BUTTON_PYRAMID -> buttonStateChanged(ControllerState.BUTTON_PYRAMID, event.status)
            BUTTON_L1 -> buttonStateChanged(ControllerState.BUTTON_L1, event.status)
            BUTTON_R1 -> buttonStateChanged(ControllerState.BUTTON_R1, event.status)
            // Triggers hold an analog byte; a touch button drives them only to fully pressed 0xff
            // or released 0.
            BUTTON_L2 -> ownControllerState = ownControllerState.copy(l2State = if(event.status) 0xffU.toUByte() else 0x00U.toUByte())
            BUTTON_R2 -> ownControllerState = ownControllerState.copy(r2State = if(event.status) 0xffU.toUByte() else 0x00U.toUByte())
            BUTTON_OPTIONS -> buttonStateChanged(ControllerState.BUTTON_OPTIONS, event.status)
            BUTTON_SHARE -> buttonStateChanged(ControllerState.BUTTON_SHARE, event.status)
            BUTTON_PS -> buttonStateChanged(ControllerState.BUTTON_PS, event.status)
            // Both axes are set from one event, each scaled through _quantizeStick.
            LEFT_JOY_STICK -> ownControllerState = ownControllerState.copy(
                    leftX = _quantizeStick(event.position.x.toFloat()),
                    leftY = _quantizeStick(event.position.y.toFloat())
            )
            RIGHT_JOY_STICK -> ownControllerState = ownControllerState.copy(
                    rightX = _quantizeStick(event.position.x.toFloat()),
                    rightY = _quantizeStick(event.position.y.toFloat())
            )
        }
    }

    /**
     * These strings are the event names onControlEvent matches against event.event.
     */
    companion object  {
        const val LEFT_JOY_STICK = "LEFT_JOY_STICK"
        const val RIGHT_JOY_STICK = "RIGHT_JOY_STICK"
        const val BUTTON_CROSS = "BUTTON_CROSS"
        const val BUTTON_BOX = "BUTTON_BOX"
        const val BUTTON_PYRAMID = "BUTTON_PYRAMID"
        const val BUTTON_MOON = "BUTTON_MOON"
        const val BUTTON_L1 = "BUTTON_L1"
        const val BUTTON_R1 = "BUTTON_R1"
        const val BUTTON_L2 = "BUTTON_L2"
        const val BUTTON_R2 = "BUTTON_R2"
        const val BUTTON_OPTIONS = "BUTTON_OPTIONS"
        const val BUTTON_SHARE = "BUTTON_SHARE"
        const val BUTTON_PS = "BUTTON_PS"

        const val DPAD_NONE = "DPAD_NONE"
        const val DPAD_UP = "DPAD_UP"
        const val DPAD_DOWN = "DPAD_DOWN"
        const val DPAD_LEFT = "DPAD_LEFT"
        const val DPAD_RIGHT = "DPAD_RIGHT"
        const val DPAD_LEFT_UP = "DPAD_LEFT_UP"
        const val DPAD_LEFT_DOWN = "DPAD_LEFT_DOWN"
        const val DPAD_RIGHT_UP = "DPAD_RIGHT_UP"
        const val DPAD_RIGHT_DOWN = "DPAD_RIGHT_DOWN"

        const val BUTTON_TOUCHPAD = "BUTTON_TOUCHPAD"
    }

}
