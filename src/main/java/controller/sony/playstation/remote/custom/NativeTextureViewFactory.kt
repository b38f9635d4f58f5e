/*
 * Creates a plain TextureView for each Dart request and keeps the newest one, so native code can
 * attach a stream to it.
 */
package controller.sony.playstation.remote.custom

import android.content.Context
import android.view.TextureView
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates the stream's texture view when Dart asks for it, and keeps it for MainActivity.
 */
class NativeTextureViewFactory : PlatformViewFactory(StandardMessageCodec()) {
    /**
     * This is null until Dart first creates the view, and each later create replaces it.
     */
    var textureView: TextureView? = null

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val view = TextureView(context)
        textureView = view
        return object : PlatformView {
            override fun getView() = view
            /**
             * Disposal does nothing, so the kept view stays usable.
             */
            override fun dispose() {}
        }
    }
}
