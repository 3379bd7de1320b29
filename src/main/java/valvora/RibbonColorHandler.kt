/*
 * Handles one ribbon-colour call from Dart. runDetection reads the image map and options from the
 * call, builds a ContourRibbonDetector and scans with this handler as the listener. Every listener
 * method, and the catch around the setup, posts its reply on the main looper. Three kinds of error
 * reply can go out: "001" on cancellation, "002" when the detector reports an error, and
 * "BarcodeDetectorError" for an exception thrown while reading the arguments or starting the scan.
 */
package valvora

import android.content.Context
import android.os.Handler
import android.os.Looper
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ribbon.ContourRibbonDetector
import mlkit.plugin.models.DetectorArgs

/**
 * Runs ContourRibbonDetector on an IO coroutine and posts every reply to the main looper, because
 * MethodChannel.Result must be answered on the platform thread.
 */
class RibbonColorHandler(
    private val context: Context,
    private val call: MethodCall,
    private val result: MethodChannel.Result
) :
    ResultListener {

    /**
     * Cancellation replies with code "001" and no details.
     */
    override fun onCancelled() {
        Handler(Looper.getMainLooper()).post { result.error("001", "Leitura do Qr Code Cancelada", null) }
    }

    override fun onResult(visionDataList: List<ScanResult>) {
        // Results are mapped on the calling thread; only the reply itself is posted.
        val mappedResults = visionDataList.map { it.toMap() }
        Handler(Looper.getMainLooper()).post { result.success(mappedResults) }
    }

    override fun onError(exception: Exception) {
        Handler(Looper.getMainLooper()).post {
            // Sends exception.message, which can be null, rather than the full toString() used by
            // the other handlers.
            result.error("002", exception.message, null)
        }
    }

    /**
     * Returns at once; the work runs on a new scope on the IO dispatcher.
     */
    fun runDetection() {
        // A detecção roda em segundo plano; as respostas voltam pela thread principal
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // imageData must be a map; without it the thrown exception takes the catch path
                // and produces a BarcodeDetectorError reply.
                val imageData = call.argument<Map<String, Any>>("imageData");
                if (imageData == null) {
                    throw Exception("Dados da imagem inválidos")
                }

                // Absent options give a detector with no custom masks.
                val options = DetectorArgs.fromMap(call.argument<Map<String, Any>>("options"))

                // The listener overload replies through onResult, onError or onCancelled rather
                // than by returning a value.
                ContourRibbonDetector(context, options)
                    .scan(ScanInput(InputType.MAP_IMAGE_DATA, imageData), this@RibbonColorHandler)
            } catch (e: Exception) {
                // Setup failures inside the coroutine are also posted, using code
                // "BarcodeDetectorError".
                Handler(Looper.getMainLooper()).post {
                    // e.message may be null, and in that case the reply carries a null message.
                    result.error("BarcodeDetectorError", e.message, null)
                }
            }
        }
    }

    /**
     * These accessors expose the private constructor values unchanged.
     */
    fun getContext(): Context {
        return this.context
    }

    fun getCall(): MethodCall {
        return this.call
    }

    fun getResult(): MethodChannel.Result {
        return this.result
    }

}
