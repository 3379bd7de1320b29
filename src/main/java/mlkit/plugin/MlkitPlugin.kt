package mlkit.plugin

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Plugin */
class MlkitPlugin : FlutterPlugin, ActivityAware {
    /**
     * Channel name that the Dart-side MethodChannel must use exactly.
     */
    private val pluginName = "mlkit_ldn"

    private var methodChannel: MethodChannel? = null
    private var installCheckerChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    // Armazenando as bindings
    private var activityBinding: ActivityPluginBinding? = null
    private var flutterBinding: FlutterPluginBinding? = null

    // Instância do ModuleInstaller
    private var moduleInstaller: ModuleInstaller? = null

    // The Dart side's sink on the event channel: Dart keeps listening while the activity changes.
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Only keeps the binding here. Channels are created once an activity attaches, because
     * ModuleInstaller needs the activity, so no call is answered before that.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        flutterBinding = flutterPluginBinding
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
    }

    // Método chamado quando o plugin é anexado a uma activity
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding

        // flutterBinding!! relies on onAttachedToEngine having run first, which Flutter guarantees
        // before any activity attach.
        methodChannel = MethodChannel(flutterBinding!!.binaryMessenger, pluginName)
        methodChannel?.setMethodCallHandler(PluginCallHandler(flutterBinding!!.applicationContext))

        // Crie o ModuleInstaller e registre os listeners
        installCheckerChannel = MethodChannel(
            flutterBinding!!.binaryMessenger, "br.com.melsanor.mlkit_ldn/module_install_checker/method"
        )
        eventChannel = EventChannel(
            flutterBinding!!.binaryMessenger, "br.com.melsanor.mlkit_ldn/module_install_checker/event"
        )

        // A fresh ModuleInstaller is created on every attach, including reattach after
        // configuration changes, and it uses the activity as its Context. It takes over the sink
        // that Dart listens on, as no new listen comes.
        moduleInstaller = ModuleInstaller(binding.activity).also { it.eventSink = eventSink }
        installCheckerChannel?.setMethodCallHandler(moduleInstaller)
        moduleInstaller?.let {
            eventChannel?.setStreamHandler(moduleInstaller)
        }
    }

    override fun onDetachedFromActivity() {
        Log.e("PLACAS_WEB", "CAMERA PLUGIN -> DETACHED FROM ACTIVITY")
        eventSink = moduleInstaller?.eventSink
        eventChannel?.setStreamHandler(null)
        methodChannel?.setMethodCallHandler(null)
        installCheckerChannel?.setMethodCallHandler(null)


        // Limpe referências
        eventChannel = null
        methodChannel = null
        activityBinding = null
        moduleInstaller = null
    }

    /**
     * A configuration change is handled as a full detach. The reattach then rebuilds the channels
     * and the installer.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
}
