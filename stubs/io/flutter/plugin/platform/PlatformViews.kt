// Stand-in for Flutter's platform views (the host, not rebuilt): factories registered by view type;
// createView does what Dart's creation of a platform view does, params encoded with the factory's codec.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec
import java.nio.ByteBuffer

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

fun interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}

class PlatformViewsController {
    private val factories = HashMap<String, PlatformViewFactory>()
    val registry = PlatformViewRegistry { type, factory -> factories.putIfAbsent(type, factory) == null }

    fun createView(context: Context, viewType: String, viewId: Int, params: ByteBuffer?): PlatformView {
        val factory = factories[viewType] ?: throw IllegalStateException("No factory for $viewType")
        return factory.create(context, viewId, params?.let { factory.createArgsCodec?.decodeMessage(it) })
    }
}
