/*
 * Connects a CameraHandler to Flutter. The engine binding is stored first. On each activity
 * attach, a new handler is built from the activity, the texture registry and the application
 * context, then registered for the method channel, the event channel and permission results.
 * Detaching from the activity undoes these registrations and drops the handler and channels, and a
 * config-change detach or reattach runs the same steps. onAttachedToEngine must run before
 * onAttachedToActivity, because the attach step dereferences the stored binding with !!.
 */
package camera

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Flutter plugin that wires the camera method and event channels to the camera handler. */
class CameraPlugin : FlutterPlugin, ActivityAware {

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var cameraView: CameraHandler? = null
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var detachChannel: MethodChannel? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.e("PLACAS_WEB", "CAMERA PLUGIN -> ATTACHED TO ACTIVITY")

        activityBinding = binding
        val activity = activityBinding!!.activity

        cameraView = CameraHandler(activity, flutterPluginBinding!!.textureRegistry, flutterPluginBinding!!.applicationContext)

        methodChannel = MethodChannel(flutterPluginBinding!!.binaryMessenger, "camera_ldn/method")
        eventChannel = EventChannel(flutterPluginBinding!!.binaryMessenger, "camera_ldn/event")

        methodChannel!!.setMethodCallHandler(cameraView)
        eventChannel!!.setStreamHandler(cameraView)
        activityBinding!!.addRequestPermissionsResultListener(cameraView!!)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding
    }

    override fun onDetachedFromActivity() {
        Log.e("PLACAS_WEB", "CAMERA PLUGIN -> DETACHED FROM ACTIVITY")

        // Removing the listener needs the same handler instance that was added, so this runs
        // before cameraView is cleared.
        activityBinding!!.removeRequestPermissionsResultListener(cameraView!!)
        eventChannel!!.setStreamHandler(null)
        methodChannel!!.setMethodCallHandler(null)

        eventChannel = null
        methodChannel = null
        cameraView = null
        activityBinding = null
    }
    override fun onDetachedFromActivityForConfigChanges() {
        Log.e("PLACAS_WEB", "CAMERA PLUGIN -> DETACHED FROM ACTIVITY FOR CONFIG CHANGES")
        // A config-change detach tears everything down, so the later reattach builds a fresh
        // CameraHandler rather than reusing the old one.
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        detachChannel?.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.e("PLACAS_WEB", "CAMERA PLUGIN -> REATTACHED TO ACTIVITY")
        onAttachedToActivity(binding)
    }
}
