/*
 * Handles a Flutter image-labeling call. detect reads the image map and ImageLabelingArgs options
 * and starts an ImageLabelDetector with this handler as its listener. The reader's callbacks then
 * send one reply on the channel result: a list of label maps, a cancel error or a failure error.
 */
package valvora

import android.content.Context
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import app.imagelabeling.ImageLabelDetector
import types.InputType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.imagelabeling.models.ImageLabelingArgs

class ImageLabelHandler(
    private val context: Context,
    private val call: MethodCall,
    private val result: MethodChannel.Result
) : ResultListener {

    override fun onCancelled() {
        result.error("001", "Image Labeling cancelado", null)
    }

    override fun onResult(visionDataList: List<ScanResult>) {
        // The reply is a list with one toMap entry per ScanResult, in the order the detector
        // reported them.
        result.success(visionDataList.map { it.toMap() })
    }

    override fun onError(exception: Exception) {
        result.error("002", exception.toString(), null)
    }

    fun detect() {
        try {
            val imageData =
                call.argument<Map<String, Any>>("imageData") ?: throw Exception("Dados da imagem inválidos")
            val options =
                ImageLabelingArgs.fromMap(call.argument<Map<String, Any>>("options"))

            ImageLabelDetector(context, options).scan(
                ScanInput(InputType.MAP_IMAGE_DATA, imageData),
                this
            )
        } catch (e: Exception) {
            // Problems raised before the detector takes over are reported under this code with the
            // exception message.
            result.error("ImageLabelDetectorError", e.message, null)
        }
    }

}
