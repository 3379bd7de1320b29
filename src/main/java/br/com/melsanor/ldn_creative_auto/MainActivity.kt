/*
 * Hosts the Flutter UI and answers four method channels: sending the app to the background,
 * receiving a configuration map, setting screen orientation, and finishing an image file. Every
 * handler except the image one replies before returning. The image handler checks its arguments on
 * the main thread, does the work on an IO coroutine, and posts the reply back to the main looper.
 * Argument errors are reported as code 001 and processing failures as 002, so Dart can tell them
 * apart.
 */
package br.com.melsanor.ldn_creative_auto

import android.os.Handler
import android.os.Looper
import helpers.ImageProcessor
import helpers.OrientationConverter
import camera2.SensorOrientation as ScreenOrientation
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import models.ImageOptions

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Loads the OpenCV native library before the engine and channels are set up, so native
        // image code is available first; if the library is missing, this call throws and setup
        // stops.
        System.loadLibrary("opencv_java4")
        super.configureFlutterEngine(flutterEngine)

        // Registra os handlers para os canais de método
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger

        // Each channel name must match the name the Dart side uses, or its calls never reach these
        // handlers.
        MethodChannel(binaryMessenger, "br.com.melsanor.ldn_creative_auto/app_retain").setMethodCallHandler { call, result ->
            handleAppRetain(this, call, result)
        }

        MethodChannel(binaryMessenger, "br.com.melsanor.ldn_creative_auto/config").setMethodCallHandler { call, result ->
            handleConfig(call, result)
        }

        MethodChannel(binaryMessenger, "br.com.melsanor.ldn_creative_auto/screenOrientation").setMethodCallHandler { call, result ->
            handleScreenOrientation(this, call, result)
        }

        MethodChannel(
            binaryMessenger,
            "br.com.melsanor.ldn_creative_auto/image_process"
        ).setMethodCallHandler { call, result ->
            handleImageProcess(call, result)
        }
    }

    private fun handleAppRetain(
        activity: MainActivity,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (call.method == "sendToBackground") {
            // Passing true moves the whole task behind other apps without finishing the activity,
            // so the app keeps running.
            activity.moveTaskToBack(true)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun handleConfig(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (call.method == "configure_app") {
            // Only the map's presence is checked: a missing map gets an error reply and any map
            // gets success, without its contents being read.
            val appConfigParams: Map<*, *>? = call.argument("appConfigParams")
            if (appConfigParams == null) {
                result.error("", "Configuração Inválida", null)
                return
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun handleScreenOrientation(
        activity: MainActivity,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (call.method == "setScreenOrientation") {
            val orientationNumber = call.argument<Int>("orientation")
            // A missing orientation argument falls back to 0 before it is turned into an activity
            // orientation constant.
            val orientation = ScreenOrientation.fromValue(
                orientationNumber ?: 0
            )
            // Setting requestedOrientation makes Android rotate or lock the activity to the
            // converted orientation.
            activity.requestedOrientation =
                OrientationConverter.toActivityOrientation(orientation)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun handleImageProcess(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        try {
            if (call.method == "finalizarImagem") {
                // A missing path or options argument, or a failure in ImageOptions.fromMap, throws
                // here and is answered with code 001 before any background work starts.
                val path = call.argument<String>("path")
                    ?: throw IllegalArgumentException("Parâmetro path não pode ser nulo")

                val optionsMap = call.argument<Map<*, *>>("options")
                    ?: throw IllegalArgumentException("Parâmetro options não pode ser nulo")

                val options = ImageOptions.fromMap(
                    optionsMap
                )

                // Usando Kotlin Coroutines
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Runs on an IO thread so finalizing the image does not block the UI; the
                        // reply is built from options and path, not from this call's return value.
                        ImageProcessor.finalizeImage(
                            path,
                            options
                        )
                        // The reply is posted to the main looper because a MethodChannel.Result
                        // must be answered on the platform thread.
                        Handler(Looper.getMainLooper()).post {
                            replyWithResult(
                                result,
                                options,
                                path
                            )
                        }
                    } catch (e: Exception) {
                        // Any exception from finalizing is answered with code 002 and its message.
                        Handler(Looper.getMainLooper()).post {
                            replyWithError(
                                result,
                                e
                            )
                        }
                    }
                }
            } else if (call.method != "cropImage") {
                result.notImplemented()
            }

        } catch (e: Exception) {
            // Only catches exceptions thrown before the coroutine is launched; failures inside it
            // are handled there.
            result.error("001", e.message, null)
        }
    }


    private fun replyWithResult(
        result: MethodChannel.Result,
        options: ImageOptions,
        path: String
    ) {
        // Reports the output path when options set one, otherwise the input path, so an image
        // without outputPath is reported at the path it was read from.
        val processedPath = options.outputPath ?: path
        result.success(processedPath)
    }

    private fun replyWithError(
        result: MethodChannel.Result,
        e: Exception
    ) {
        result.error("002", e.message, null)
    }
}
