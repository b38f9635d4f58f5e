// Stand-in for Flutter's messaging (the host, not rebuilt): the messenger, message and method channels
// and the standard codec. Values cross the messenger as encoded bytes, as in Flutter; the codec writes
// the same value types, each behind its type byte, with sizes as plain ints.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?)
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }
}

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): T?
}

open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? = message?.let { read(it) }

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.write(0)
            true -> out.write(1)
            false -> out.write(2)
            is Int, is Short, is Byte -> out.apply { write(3); writeInt((value as Number).toInt()) }
            is Long -> out.apply { write(4); writeLong(value) }
            is Float, is Double -> out.apply { write(6); writeDouble((value as Number).toDouble()) }
            is String -> write(out, 7, value.toByteArray())
            is ByteArray -> write(out, 8, value)
            is List<*> -> out.apply { write(12); writeInt(value.size); value.forEach { write(out, it) } }
            is Map<*, *> -> out.apply {
                write(13); writeInt(value.size); value.forEach { (k, v) -> write(out, k); write(out, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun write(out: DataOutputStream, type: Int, bytes: ByteArray) =
        out.apply { write(type); writeInt(bytes.size); write(bytes) }

    private fun bytes(buffer: ByteBuffer) = ByteArray(buffer.int).also { buffer.get(it) }

    /**
     * Only the types this stub writes are read. Flutter's other codes, big integers and typed
     * number arrays, fall to the corrupted-message error here.
     */
    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        6 -> buffer.double
        7 -> String(bytes(buffer))
        8 -> bytes(buffer)
        12 -> ArrayList<Any?>().apply { repeat(buffer.int) { add(read(buffer)) } }
        13 -> HashMap<Any?, Any?>().apply { repeat(buffer.int) { put(read(buffer), read(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }
}

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>
) {
    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun send(message: T?, callback: Reply<T>?) = messenger.send(name, codec.encodeMessage(message)) {
        callback?.reply(codec.decodeMessage(it))
    }

    fun setMessageHandler(handler: MessageHandler<T>?) = messenger.setMessageHandler(name, handler?.let {
        BinaryMessenger.BinaryMessageHandler { message, reply ->
            it.onMessage(codec.decodeMessage(message)) { answer -> reply.reply(codec.encodeMessage(answer)) }
        }
    })
}

class MethodCall(val method: String, val arguments: Any?)

/** A call crosses as [method, arguments]; its reply as [result], or [code, message, details] for an error. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler?.let {
        BinaryMessenger.BinaryMessageHandler { message, reply ->
            val call = codec.decodeMessage(message) as List<*>
            val result = object : Result {
                override fun success(result: Any?) = reply.reply(codec.encodeMessage(listOf(result)))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply.reply(codec.encodeMessage(listOf(errorCode, errorMessage, errorDetails)))
                override fun notImplemented() = reply.reply(null)
            }
            try {
                it.onMethodCall(MethodCall(call[0] as String, call[1]), result)
            } catch (e: RuntimeException) {
                // Flutter also sends the exception's stack trace with this error, and this stub
                // does not.
                result.error("error", e.message, null)
            }
        }
    })

    companion object {
        val codec = StandardMessageCodec()
    }
}
