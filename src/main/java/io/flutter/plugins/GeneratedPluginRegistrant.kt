/*
 * Adds the camera, ML Kit and foreground-channel plug-ins to an engine's plug-in registry, in that
 * order.
 */
package io.flutter.plugins

import app.workmanager.ForegroundChannelPlugin
import camera.CameraPlugin
import io.flutter.embedding.engine.FlutterEngine
import mlkit.plugin.MlkitPlugin

/** Registers the app's plug-ins with the engine, as Flutter's tool writes it. */
object GeneratedPluginRegistrant {
    /**
     * JvmStatic lets Java call registerWith directly on the class.
     */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(CameraPlugin())
        flutterEngine.plugins.add(MlkitPlugin())
        flutterEngine.plugins.add(ForegroundChannelPlugin())
    }
}
