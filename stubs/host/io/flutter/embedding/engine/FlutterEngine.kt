// Stand-in for the Flutter engine: a DartExecutor, a texture registry and the plug-in registry.
// A plug-in added while an activity is attached is attached to it at once, as in Flutter. An activity
// recreated for a configuration change detaches its plug-ins for that, and the next attach reattaches them.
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
    val renderer = TextureRegistry()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, renderer))

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val plugins = ArrayList<FlutterPlugin>()
        var activityBinding: ActivityPluginBinding? = null
            private set
        private var reattaching = false

        fun add(plugin: FlutterPlugin) {
            // A plug-in added twice is kept and attached twice, while Flutter skips a plug-in
            // whose class is already registered.
            plugins.add(plugin)
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun attachToActivity(activity: Activity) {
            // Does not detach an activity already bound first, as Flutter does.
            activityBinding = ActivityPluginBinding(activity).also { b ->
                plugins.filterIsInstance<ActivityAware>().forEach {
                    if (reattaching) it.onReattachedToActivityForConfigChanges(b) else it.onAttachedToActivity(b)
                }
            }
            reattaching = false
        }

        fun detachFromActivityForConfigChanges() {
            plugins.forEach { (it as? ActivityAware)?.onDetachedFromActivityForConfigChanges() }
            activityBinding = null
            reattaching = true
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
