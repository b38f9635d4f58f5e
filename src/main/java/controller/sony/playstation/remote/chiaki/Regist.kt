/*
 * Describes a console registration request and wraps the native registration, whose one result
 * arrives as a RegistEvent.
 */
package controller.sony.playstation.remote.chiaki

class RegistInfo(
    val target: Target,
    val host: String,
    val broadcast: Boolean,
    val psnOnlineId: String?,
    val psnAccountId: ByteArray?,
    val pin: Int
)

class RegistHost(val rpRegistKey: ByteArray, val rpKey: ByteArray)

object RegistEventCanceled : RegistEvent()

object RegistEventFailed : RegistEvent()

/**
 * A registration with a console: it starts at once and answers [callback] once, from its own thread.
 */
class Regist(info: RegistInfo, log: ChiakiLog, callback: (RegistEvent) -> Unit) {
    /**
     * Registration begins in the constructor, and the handle is all that stop needs.
     */
    private val handle = ChiakiNative.registStart(info, log, callback)

    fun stop() = ChiakiNative.registStop(handle)
}
