// Stand-in for Flutter's FlutterActivity (the host, not rebuilt): it makes the engine, lets the app
// configure it (by default through the app's GeneratedPluginRegistrant, found by name as Flutter
// does), then attaches the activity to the plugins; onDestroy detaches them and the engine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No view is made or shown, unlike Flutter, which also sets a FlutterView as the content.
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.attachToActivity(this)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }

    override fun onDestroy() {
        flutterEngine.plugins.detachFromActivity()
        flutterEngine.destroy()
        super.onDestroy()
    }
}
