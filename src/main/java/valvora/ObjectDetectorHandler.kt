/*
 * Runs object detection for a Flutter method call. detect turns the call's imageData and options
 * into a ScanInput and DetectorOptions and starts an ObjectDetectorReader with this handler as its
 * listener. The listener callbacks answer the channel result with a list of maps on success, code
 * 001 on cancel or code 002 on error.
 */
package valvora

import android.content.Context
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.objectdetection.ObjectDetectorReader
import ml.model.DetectorOptions

class ObjectDetectorHandler(private val context: Context,
                            private val call: MethodCall,
                            private val result: MethodChannel.Result
) : ResultListener {

    override fun onCancelled() {
        result.error("001", "Detecção Cancelada", null)
    }

    override fun onResult(visionDataList: List<ScanResult>) {
        result.success(visionDataList.map { it.toMap() })
    }

    override fun onError(exception: Exception) {
        // Errors from the reader use code 002 and put the exception message inside a descriptive
        // text.
        result.error("002", "Erro ao executar a detecção de objetos: ${exception.message}", null)
    }

    fun detect() {
        try {
            val imageData = call.argument<Map<String, Any>>("imageData")
                ?: throw Exception("Dados da imagem inválidos")
            // A missing options argument reaches DetectorOptions.fromMap as null.
            val options = DetectorOptions.fromMap(call.argument<Map<String, Any>>("options"))

            ObjectDetectorReader(context, options)
                .scan(ScanInput(InputType.MAP_IMAGE_DATA, imageData), this)
        } catch (e: Exception) {
            result.error("BarcodeDetectorError", e.message, null)
        }
    }

}
