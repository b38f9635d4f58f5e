package controller.sony.playstation.remote.chiaki

/**
 * A native error code, such as the one a failed create carries.
 */
data class ErrorCode(val value: Int)
