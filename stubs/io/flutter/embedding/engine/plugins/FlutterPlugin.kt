// Stand-in for Flutter's plugin API and the engine's plugin registry (the host, not rebuilt).
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val flutterEngine: FlutterEngine) {
        val binaryMessenger: BinaryMessenger get() = flutterEngine.dartExecutor
    }
}

class PluginRegistry(private val engine: FlutterEngine) {
    private val plugins = ArrayList<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        // A plugin of a class already added is added again here, where Flutter's registry warns
        // and skips it.
        plugins.add(plugin)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(engine))
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        plugins.forEach { (it as? ActivityAware)?.onAttachedToActivity(binding) }
    }

    fun detachFromActivity() {
        activityBinding = null
        plugins.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
    }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(engine)) }
        plugins.clear()
    }
}
