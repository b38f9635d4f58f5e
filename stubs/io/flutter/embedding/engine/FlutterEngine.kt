// Stand-in for Flutter's engine (not rebuilt, no Dart VM): its messenger, platform views and plugins.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
    val plugins = PluginRegistry(this)

    /**
     * Only detaches and drops the plugins.
     */
    fun destroy() = plugins.removeAll()
}
