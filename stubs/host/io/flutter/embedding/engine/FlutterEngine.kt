// Stand-in for the Flutter engine: a DartExecutor, a texture registry and the plug-in registry.
// A plug-in added while an activity is attached is attached to it at once, as in Flutter.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.view.TextureRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, TextureRegistry()))

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val plugins = ArrayList<FlutterPlugin>()
        var activityBinding: ActivityPluginBinding? = null
            private set

        fun add(plugin: FlutterPlugin) {
            plugins.add(plugin)
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun attachToActivity(activity: Activity) {
            activityBinding = ActivityPluginBinding(activity).also { b ->
                plugins.forEach { (it as? ActivityAware)?.onAttachedToActivity(b) }
            }
        }

        fun detachFromActivity() {
            plugins.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
            activityBinding = null
        }

        fun removeAll() {
            plugins.forEach { it.onDetachedFromEngine(binding) }
            plugins.clear()
        }
    }
}
