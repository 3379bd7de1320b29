/*
 * Bridges one Flutter method call to a barcode scan. detect reads the image map and options from
 * the call, then starts a BarcodeReader with this handler as its listener. The three callbacks
 * turn the outcome into a reply on the channel result.
 */
package valvora

import android.content.Context
import app.barcode.BarcodeReader
import model.FlagList
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BarcodeScanHandler(
    private val context: Context,
    private val call: MethodCall,
    private val result: MethodChannel.Result
) : ResultListener {

    override fun onCancelled() {
        result.error("001", "Leitura do Qr Code Cancelada", null)
    }

    override fun onResult(visionDataList: List<ScanResult>) {
        result.success(visionDataList.map { it.toMap() })
    }

    override fun onError(exception: Exception) {
        result.error("002", exception.toString(), null)
    }

    fun detect() {
        try {
            val imageData = call.argument<Map<String, Any>>("imageData");

            // A missing or null imageData argument becomes an exception, so it is answered by the
            // catch below instead of being scanned.
            if (imageData == null) {
                throw Exception("Dados da imagem inválidos")
            }

            val options = FlagList.fromMap(call.argument<Map<String, Any>>("options"))

            BarcodeReader(this.context, options)
                .scan(ScanInput(InputType.MAP_IMAGE_DATA, imageData), this)
        } catch (e: Exception) {
            // Failures while reading arguments or starting the scan are answered with the
            // exception message, which may be null.
            result.error("BarcodeDetectorError", e.message, null)
        }
    }
}
