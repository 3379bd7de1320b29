// Stand-in for Flutter's ActivityPluginBinding: the activity and its permission-result listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val permissionListeners = LinkedHashSet<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.remove(listener)
    }

    /** Each listener is asked until one handles the result, as the Flutter embedding does. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        permissionListeners.toList().any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
