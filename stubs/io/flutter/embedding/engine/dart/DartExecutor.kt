// Stand-in for Flutter's DartExecutor, the engine's messenger: the app's handlers answer what the
// Dart side sends, and what the app sends goes to [dartSide], which plays Dart (tests, the example).
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler
import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import java.nio.ByteBuffer

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this
    var dartSide: ((channel: String, message: ByteBuffer?, reply: BinaryReply) -> Unit)? = null
    private val handlers = HashMap<String, BinaryMessageHandler>()

    override fun send(channel: String, message: ByteBuffer?) = send(channel, message, null)

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
        // Runs synchronously on the caller's thread, where Flutter delivers to Dart and back
        // asynchronously.
        dartSide?.invoke(channel, message, callback ?: BinaryReply {}) ?: callback?.reply(null)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A message from Dart; a channel with no handler answers null, as in Flutter. */
    fun sendFromDart(channel: String, message: ByteBuffer?, reply: BinaryReply) {
        handlers[channel]?.onMessage(message, reply) ?: reply.reply(null)
    }
}
