/*
 * Flutter plugin that, on attach, opens a method channel on the engine's messenger and hands its
 * calls to a ForegroundHandler built from the application context. On detach it unregisters the
 * handler and drops both references, so each attach starts from new instances.
 */
package app.workmanager

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class ForegroundChannelPlugin : FlutterPlugin {

    /**
     * Both stay null outside the window between attach and detach.
     */
    private var channel: MethodChannel? = null
    private var foregroundHandler: ForegroundHandler? = null

    private fun setupChannel(context: Context, binaryMessenger: BinaryMessenger) {
        foregroundHandler = ForegroundHandler(context)
        // The Dart side must use this exact channel name on the same messenger for its calls to
        // reach foregroundHandler.
        channel = MethodChannel(binaryMessenger, "be.example.workmanager/foreground_channel_work_manager").apply {
            setMethodCallHandler(foregroundHandler)
        }
    }

    /**
     * Calls setMethodCallHandler(null) before dropping both references, so a later attach builds fresh instances.
     */
    private fun teardownChannel() {
        channel?.setMethodCallHandler(null)
        channel = null
        foregroundHandler = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        val binaryMessenger = binding.binaryMessenger

        setupChannel(context, binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        teardownChannel()
    }

    companion object {
        @JvmStatic
        fun getRegistrar(): PluginRegistry.Registrar? {
            // This always returns null, so no registrar is ever provided.
            return null
        }
    }
}
