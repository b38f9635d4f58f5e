/*
 * Closed set of session events: connected, PIN request, quit with a reason, and rumble with left
 * and right values.
 */
package controller.sony.playstation.remote.chiaki

sealed class Event {
}

object ConnectedEvent : Event()

object LoginPinRequestEvent : Event()

class QuitEvent(val reason: QuitReason) : Event()

class RumbleEvent(val left: UByte, val right: UByte) : Event()
