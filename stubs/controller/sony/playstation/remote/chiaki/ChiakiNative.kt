// Stand-in for the native remote-play library that the chiaki package wraps, and for the consoles it
// reaches (neither is rebuilt: nothing goes on the network and no video is decoded, a session only
// keeps its surface). The consoles are read from the file named by the system property "consoles"
// (default stubs/consoles.txt), one a line: id,name,PS4 or PS5,address,registration PIN[,login PIN]
package controller.sony.playstation.remote.chiaki

import android.util.Log
import android.view.Surface
import java.io.File
import java.security.MessageDigest
import kotlin.concurrent.thread

object ChiakiNative {
    private const val TAG = "ChiakiNative"
    private const val REPLY_MILLIS = 300L

    private class Console(val id: String, val name: String, val type: String, val addr: String, val pin: Int, val loginPin: String?) {
        /**
         * Both keys are 16-byte MD5 digests built from the console's line, so they pass the size
         * check in sessionCreate. The library takes them from the console's answer instead.
         */
        val registKey = md5("regist $id $pin")
        val rpKey = md5("rpkey $id $addr")
    }

    class Session(val info: ConnectInfo, val callback: (Event) -> Unit) {
        var surface: Surface? = null
        var state = ControllerState()
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray())

    private fun hex(bytes: ByteArray?) = bytes?.joinToString("") { "%02x".format(it) }

    private fun consoles() = File(System.getProperty("consoles", "stubs/consoles.txt")).readLines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { line -> line.split(",").map { it.trim() }.let { Console(it[0], it[1], it[2], it[3], it[4].toInt(), it.getOrNull(5)) } }

    /** One discovery round: every console in the file answers. */
    fun discover() = consoles().map { DiscoveryHost(it.id, it.name, it.addr, it.type) }

    /** The console answers on this thread after a moment, unless stopped before. */
    fun registStart(info: RegistInfo, log: ChiakiLog, callback: (RegistEvent) -> Unit) = thread {
        log.i("Regist: target ${info.target} host ${info.host} broadcast ${info.broadcast} " +
            "online id ${info.psnOnlineId?.trim()} account id ${hex(info.psnAccountId)}")
        val event = try {
            Thread.sleep(REPLY_MILLIS)
            val console = consoles().firstOrNull {
                (info.broadcast || it.addr == info.host) && it.type == (if (info.target.isPS5) "PS5" else "PS4")
            }
            if (console == null || console.pin != info.pin) {
                log.e("Regist: failed, no ${info.target} console at ${info.host} took the PIN")
                RegistEventFailed
            } else {
                log.i("Regist: registered with ${console.name}")
                RegistEventSuccess(RegistHost(console.registKey, console.rpKey))
            }
        } catch (e: InterruptedException) {
            log.i("Regist: canceled")
            RegistEventCanceled
        }
        callback(event)
    }

    fun registStop(handle: Thread) = handle.interrupt()

    fun sessionCreate(info: ConnectInfo, logVerbose: Boolean, callback: (Event) -> Unit): Session {
        if (info.registKey.size != 16 || info.morning.size != 16) throw CreateError(ErrorCode(11))
        return Session(info, callback)
    }

    /**
     * Answers at once on the caller's thread and touches no network, where the library connects on
     * its own session thread and reports from there.
     */
    fun sessionStart(session: Session) {
        val info = session.info
        val console = consoles().firstOrNull { it.addr == info.host }
        Log.i(TAG, "session: connecting to ${info.host} at ${info.videoProfile}")
        when {
            console == null -> session.callback(QuitEvent(QuitReason.SESSION_REQUEST_CONNECTION_REFUSED))
            !console.registKey.contentEquals(info.registKey) || !console.rpKey.contentEquals(info.morning) ->
                session.callback(QuitEvent(QuitReason.SESSION_REQUEST_UNKNOWN))
            else -> {
                if (console.loginPin != null) session.callback(LoginPinRequestEvent)
                session.callback(ConnectedEvent)
            }
        }
    }

    fun sessionStop(session: Session) = session.callback(QuitEvent(QuitReason.STOPPED))

    fun sessionSetSurface(session: Session, surface: Surface?) {
        session.surface = surface
        Log.i(TAG, "session: surface $surface")
    }

    /** Logs the state; a change of the triggers answers with a rumble of left = L2, right = R2. */
    fun sessionSetControllerState(session: Session, state: ControllerState) {
        val touches = state.touchpadEvent.filter { it.id >= 0 }.joinToString { "${it.id}@${it.x},${it.y}" }
        Log.i(TAG, "controller: buttons 0x${state.buttons.toString(16)} l2 ${state.l2State} r2 ${state.r2State} " +
            "left ${state.leftX},${state.leftY} right ${state.rightX},${state.rightY} touches [$touches] " +
            "gyro ${state.gyroX},${state.gyroY},${state.gyroZ} accel ${state.accelX},${state.accelY},${state.accelZ}")
        val old = session.state
        session.state = state
        if (old.l2State != state.l2State || old.r2State != state.r2State) {
            Log.i(TAG, "rumble: left ${state.l2State} right ${state.r2State}")
            session.callback(RumbleEvent(state.l2State, state.r2State))
        }
    }
}
