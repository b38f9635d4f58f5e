/*
 * Numbers a session's quit causes; RemotePlayTest sees 1 after a stop.
 */
package controller.sony.playstation.remote.chiaki

/**
 * Why a session ended; its name is the readable text.
 */
enum class QuitReason(val value: Int) {
    STOPPED(1),
    SESSION_REQUEST_UNKNOWN(2),
    SESSION_REQUEST_CONNECTION_REFUSED(3)
}
