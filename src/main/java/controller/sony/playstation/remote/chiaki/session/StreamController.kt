/*
 * Ties one streaming session to its input and touch controls. Touch pad observables and control
 * events are handed to TouchControls, and the controller state it emits goes to StreamInput once
 * initStream subscribes. onRelease shuts the session down.
 */
package controller.sony.playstation.remote.chiaki.session

import android.content.Context

import controller.sony.playstation.remote.chiaki.ConnectInfo
import controller.sony.playstation.remote.chiaki.ControllerState
import controller.sony.playstation.remote.plugins.Community
import controller.sony.playstation.remote.services.TouchControls

import io.reactivex.rxjava3.core.Observable

class StreamController(
    val context: Context,
    private val connectInfo: ConnectInfo
) {
    val input =
        StreamInput(context)
    val session =
        StreamSession(connectInfo, false, input)

    private val touchControls = TouchControls()

    fun addTouchPadState(touchState: Observable<ControllerState>) {
        touchControls.addTouchPadState(touchState)
    }

    /**
     * Touch controller state does not reach input until this runs.
     */
    fun initStream() {
        touchControls.controllerState.subscribe { input.setTouchControllerState(it) }
    }

    fun onControlEvent(event: Community.ControlEvent?) {
        touchControls.onControlEvent(event)
    }

    fun onRelease() {
        session.shutdown()
    }
}
