/*
 * Answers a Flutter face-detection call. detect pulls imageData and options from the call and
 * starts a FaceDetectorReader with this handler as its listener. The callbacks then reply on the
 * channel result with a list of maps, a cancel code or an error code.
 */
package valvora

import android.content.Context
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import facedetection.FaceDetectorReader
import app.facedetection.FaceDetectorOptions
import types.InputType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FaceDetectorHandler(
    private val context: Context,
    private val call: MethodCall,
    private val result: MethodChannel.Result
) : ResultListener {
    override fun onCancelled() {
        result.error("001", "Detecção de faces cancelada", null)
    }

    override fun onResult(visionDataList: List<ScanResult>) {
        result.success(visionDataList.map { it.toMap() })
    }

    override fun onError(exception: Exception) {
        result.error("002", exception.toString(), null)
    }

    fun detect() {
        try {
            // The elvis throw sends a missing imageData to the catch instead of starting a scan.
            val imageData =
                call.argument<Map<String, Any>>("imageData") ?: throw Exception("Dados de imagem inválidos")
            val options =
                FaceDetectorOptions.fromMap(call.argument<Map<String, Any>>("options"))

            FaceDetectorReader(context, options).scan(
                ScanInput(InputType.MAP_IMAGE_DATA, imageData),
                this
            )
        } catch (e: Exception) {
            // Argument or startup failures reply under their own code with the exception message,
            // which may be null.
            result.error("FaceDetectorError", e.message, null)
        }
    }
}
