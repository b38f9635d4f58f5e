/*
 * Sends into the engine what Dart would send, meaning Pigeon calls, channel calls and view
 * requests, and records each message the engine sends back out. run and await pump the main looper
 * so replies from other threads get delivered.
 */
package controller.sony.playstation.remote

import android.os.Looper
import io.flutter.plugin.common.StandardMessageCodec
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side for the tests and the example: sends what Dart sends, keeps what the app sends it. */
class Dart {
    /**
     * setup takes the activity through create, start and resume.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val engine = activity.flutterEngine
    private val codec = StandardMessageCodec()

    /** Each `Api.notify…` message as its name and argument. */
    val received = mutableListOf<Pair<String, Any?>>()
    var onReceive: (Pair<String, Any?>) -> Unit = {}

    init {
        // A channel such as "dev.flutter.pigeon.Api.notifyStreamState" is kept as
        // "notifyStreamState" with the first list element, and every message gets an empty reply.
        engine.dartExecutor.dartSide = { channel, message, reply ->
            val args = codec.decodeMessage(message) as List<*>?
            (channel.removePrefix("dev.flutter.pigeon.Api.") to args?.first()).also { received.add(it); onReceive(it) }
            reply.reply(null)
        }
    }

    private fun send(channel: String, message: Any?): Any? {
        // The reply must arrive before sendFromDart returns; a later reply is lost, and null is
        // returned.
        var answer: Any? = null
        engine.dartExecutor.sendFromDart(channel, codec.encodeMessage(message)) { answer = codec.decodeMessage(it) }
        return answer
    }

    /** `PlatformApi.method`: Pigeon's reply, with "result" or "error". */
    fun call(method: String, arg: Any? = null) =
        send("dev.flutter.pigeon.PlatformApi.$method", listOf(arg)) as Map<*, *>

    /** A method channel call: [result], [code, message, details] for an error, null if not implemented. */
    fun invoke(channel: String, method: String, arguments: Any? = null) = send(channel, listOf(method, arguments)) as List<*>?

    fun createView(type: String, id: Int, params: Any?) =
        engine.platformViewsController.createView(activity, type, id, codec.encodeMessage(params)).getView()!!

    /** Runs the main looper for [millis] ms, while the app's other threads answer. */
    fun run(millis: Long) {
        // The loop runs at least once, even for 0 ms. The sleeps let other threads post work, and
        // the final idle runs what they posted during the last sleep.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [name] arrives (5 s at most) and gives its argument. */
    fun await(name: String): Any? {
        // 500 tries of run(10) take at least 5 s. A match is removed, so messages with the same
        // name are taken in arrival order and the others stay.
        repeat(500) {
            received.firstOrNull { it.first == name }?.let { received.remove(it); return it.second }
            run(10)
        }
        throw AssertionError("no $name in $received")
    }
}
