// Stand-in for Flutter's PluginRegistry listener types.
package io.flutter.plugin.common

interface PluginRegistry {
    /** The old embedding's registrar; nothing here provides one. */
    interface Registrar

    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
