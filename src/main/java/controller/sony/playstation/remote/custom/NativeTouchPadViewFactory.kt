/*
 * Creates a TouchpadView for each Dart request and keeps the newest one for native code.
 */
package controller.sony.playstation.remote.custom

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates the touchpad when Dart asks for it, and keeps it for MainActivity.
 */
class NativeTouchPadViewFactory : PlatformViewFactory(StandardMessageCodec()) {
    /**
     * Reading it before the first create throws UninitializedPropertyAccessException, which is the
     * error RemotePlayTest expects.
     */
    lateinit var touchPadView: TouchpadView

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val view = TouchpadView(context)
        touchPadView = view
        return object : PlatformView {
            override fun getView() = view
            /**
             * Nothing is released, so the kept view stays usable.
             */
            override fun dispose() {}
        }
    }
}
