/*
 * Wraps the ErrorCode from a failed native creation and names it in the message.
 */
package controller.sony.playstation.remote.chiaki

class CreateError(val errorCode: ErrorCode) : Exception("Failed to create a native object: $errorCode") {

}
