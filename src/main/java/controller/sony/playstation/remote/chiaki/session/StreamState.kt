/*
 * Lists the stream states sent to Dart; only a create error and a quit carry data, and the others
 * are singletons.
 */
package controller.sony.playstation.remote.chiaki.session

import controller.sony.playstation.remote.chiaki.CreateError
import controller.sony.playstation.remote.chiaki.QuitReason

sealed class StreamState

object StreamStateIdle : StreamState()

object StreamStateConnected : StreamState()

object StreamStateLoginPinRequest : StreamState()

class StreamStateCreateError(val error: CreateError) : StreamState()

class StreamStateQuit(val reason: QuitReason) : StreamState()
