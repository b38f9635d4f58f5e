/*
 * Converts Android multi-touch into console touchpad touches. Each new pointer asks the controller
 * state for a touch id, a move updates that touch, and a lift releases it. After every event a
 * copy of the state goes out on controllerState, and the subject replays the last copy to new
 * subscribers.
 */
package controller.sony.playstation.remote.custom

import android.content.Context
import android.view.MotionEvent
import android.view.View
import controller.sony.playstation.remote.chiaki.ControllerState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * The touchpad a player touches: each touch, up to the controller's limit, becomes a touchpad
 * touch scaled to the console's touchpad (1920 × 942).
 */
class TouchpadView(context: Context) : View(context) {
    private val state = ControllerState()
    /**
     * Maps Android pointer ids to touch ids; a pointer that got no id is never added, so its moves
     * and lifts are ignored.
     */
    private val pointerTouchIds = HashMap<Int, Byte>()
    private val stateSubject: Subject<ControllerState> = BehaviorSubject.createDefault(ControllerState())

    val controllerState: Observable<ControllerState> get() = stateSubject

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                state.startTouch(touchX(event, index), touchY(event, index))?.let {
                    pointerTouchIds[event.getPointerId(index)] = it
                }

            MotionEvent.ACTION_MOVE -> pointerTouchIds.forEach { (pointerId, id) ->
                val i = event.findPointerIndex(pointerId)
                // A tracked pointer that is missing from this event has index -1 and is skipped.
                if (i >= 0) state.setTouchPos(id, touchX(event, i), touchY(event, i))
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                pointerTouchIds.remove(event.getPointerId(index))?.let { state.stopTouch(it) }
        }
        // The touches are copied too, so later events that change state do not alter values
        // already sent.
        stateSubject.onNext(state.copy(touchpadEvent = state.touchpadEvent.map { it.copy() }))
        // Returning true keeps the view receiving the rest of the gesture.
        return true
    }

    private fun touchX(event: MotionEvent, index: Int) = scale(event.getX(index), width, TOUCHPAD_WIDTH)

    private fun touchY(event: MotionEvent, index: Int) = scale(event.getY(index), height, TOUCHPAD_HEIGHT)

    /**
     * On a view 960 wide, x 480 gives 480 × 1920 / 960 = 960. Results are clamped to 0..max-1, and
     * a size of 0 divides by 1.
     */
    private fun scale(value: Float, size: Int, max: Int) =
        (value * max / size.coerceAtLeast(1)).toInt().coerceIn(0, max - 1).toUShort()

    companion object {
        private const val TOUCHPAD_WIDTH = 1920
        private const val TOUCHPAD_HEIGHT = 942
    }
}
