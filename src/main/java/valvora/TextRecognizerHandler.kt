/*
 * Serves a Flutter text-recognition call. detect reads only the image map and starts a
 * TextRecognitionReader with this handler as its listener. The reader's callbacks answer the
 * channel result with mapped results, a cancel error or a failure error.
 */
package valvora

import android.content.Context
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.text.TextRecognitionReader

class TextRecognizerHandler(
    private val context: Context,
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
        // Reader failures use code 002, with the exception message embedded in the text.
        result.error("002", "Erro ao executar a leitura de textos: ${exception.message}", null)
    }

    fun detect() {
        try {
            val imageData =
                call.argument<Map<String, Any>>("imageData") ?: throw Exception("Dados da imagem inválidos")

            // No options argument is read here; the reader is built from the context alone.
            TextRecognitionReader(context).scan(
                ScanInput(InputType.MAP_IMAGE_DATA, imageData), this
            )
        } catch (e: Exception) {
            result.error("TextRecognizerError", e.message, null)
        }
    }

}
