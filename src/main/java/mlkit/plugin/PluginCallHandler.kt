/*
 * Routes image-analysis method calls by name to a handler built per call from the context, the
 * call and the result; each branch only constructs and starts the handler, which then owns the
 * reply. getPlatformVersion is answered inline and unknown names get notImplemented.
 */
package mlkit.plugin

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import valvora.BarcodeScanHandler
import valvora.FaceDetectorHandler
import valvora.ImageLabelHandler
import valvora.ObjectDetectorHandler
import valvora.RibbonColorHandler
import valvora.TextRecognizerHandler

/** A [MethodCallHandler] */
class PluginCallHandler(private val context: Context) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            call.method == "getPlatformVersion" -> {
                // Replies with the device's Android release string, for example "Android 14".
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }

            call.method == "get_barcodes" -> {
                // A new handler object is created for every call; this class keeps no state
                // besides the context.
                BarcodeScanHandler(context, call, result).detect()
            }

            call.method == "get_objects" -> {
                ObjectDetectorHandler(context, call, result).detect()
            }

            call.method == "get_faces" -> {
                FaceDetectorHandler(context, call, result).detect()
            }

            call.method == "get_texts" -> {
                TextRecognizerHandler(context, call, result).detect()
            }

            call.method == "get_labels" -> {
                ImageLabelHandler(context, call, result).detect()
            }

            // This method is routed to RibbonColorHandler, and to runDetection() rather than
            // detect().
            call.method == "get_ribbon_color" -> {
                RibbonColorHandler(context, call, result).runDetection()
            }

            else -> {
                result.notImplemented()
            }
        }
    }
}
