// Stand-in for Flutter's FlutterActivity: an Activity that is a LifecycleOwner, builds the engine,
// attaches it to itself, calls configureFlutterEngine (whose default registers the plug-ins through
// GeneratedPluginRegistrant, as the real embedding does) and hands permission results to the
// listeners that the plug-ins registered.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * Extends ComponentActivity, whereas Flutter's FlutterActivity extends the plain Activity and
 * implements LifecycleOwner itself.
 */
open class FlutterActivity : ComponentActivity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        flutterEngine.plugins.attachToActivity(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        flutterEngine.plugins.activityBinding?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        flutterEngine.plugins.detachFromActivity()
        flutterEngine.plugins.removeAll()
        super.onDestroy()
    }
}
