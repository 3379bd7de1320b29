/*
 * Runs ML Kit object detection on an image given as an InputImage, a Bitmap or a map that
 * ImageLoader turns into an InputImage, and returns each detected object as a DetectionResult
 * inside a ScanResult list. Both scan methods dispatch on the input type. The suspend path awaits
 * a task on the shared lazy detector and returns the list. The listener path builds a fresh client
 * for each call and reports through the listener. Options come from DetectorOptions: a local model
 * gives custom options with threshold and label limits, and anything else gives the default
 * options.
 */
package app.objectdetection

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.ObjectDetector
import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import image.ImageLoader
import kotlinx.coroutines.tasks.asDeferred
import ml.model.DetectionResult
import ml.model.DetectorOptions
import modeltype.ModelType
import reader.CropRect
import reader.Reader
import reader.ReaderCallback
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import types.ReaderFormat

/**
 * The suspend scan shares one detector, built on first use from the options; each listener scan
 * builds its own from them and closes it when done.
 */
class ObjectDetectorReader(
    private val context: Context,
    private var options: DetectorOptions
) : Reader {

    /**
     * Built from options as they stand on the first getDetector call, then reused by every suspend
     * scan; the listener path never uses it.
     */
    private val detector: Lazy<ObjectDetector> = lazy { ObjectDetection.getClient(getObjectDetectorOptions(options)) }
    override var callback: ReaderCallback? = null
    override var cropRect: CropRect? = null
    override val type: ReaderFormat = ReaderFormat.OBJECT_DETECTION

    /**
     * Calling this forces creation of the shared detector if it does not exist yet.
     */
    fun getDetector() = detector.value

    /**
     * The custom branch needs both a non-null model and a LocalModel type. A model of any other
     * type, or no model, falls back to the default options, which never apply confidenceThreshold
     * or maxLabelsPerObject.
     */
    private fun getObjectDetectorOptions(options: DetectorOptions): ObjectDetectorOptionsBase {
        return if (options.model != null && options.model.modelType == ModelType.LocalModel) {
            buildCustomOptions(options)
        } else {
            buildDefaultOptions(options)
        }
    }

    private fun buildCustomOptions(options: DetectorOptions): CustomObjectDetectorOptions {
        // The !! cannot fail here because getObjectDetectorOptions calls this only after checking
        // that model is non-null.
        val localModel = LocalModel.Builder()
            .setAbsoluteFilePath(options.model!!.modelPath)
            .build()

        val builder = CustomObjectDetectorOptions.Builder(localModel)

        // A detectionMode of 1 maps to detector mode 2, and every other value, including 0 or a
        // negative, maps to 1; buildDefaultOptions uses the same mapping.
        if (options.detectionMode == 1) {
            builder.setDetectorMode(2)
        } else {
            builder.setDetectorMode(1)
        }

        if (options.enableClassification) {
            builder.enableClassification()
        }

        if (options.enableMultipleObjects) {
            builder.enableMultipleObjects()
        }

        // The threshold is narrowed with toFloat, so a Double of 0.5 becomes 0.5f.
        builder.setClassificationConfidenceThreshold(options.confidenceThreshold.toFloat())
        builder.setMaxPerObjectLabelCount(options.maxLabelsPerObject)

        return builder.build()
    }

    private fun buildDefaultOptions(options: DetectorOptions): ObjectDetectorOptions {
        val builder = ObjectDetectorOptions.Builder()

        if (options.detectionMode == 1) {
            builder.setDetectorMode(2)
        } else {
            builder.setDetectorMode(1)
        }

        if (options.enableClassification) {
            builder.enableClassification()
        }

        if (options.enableMultipleObjects) {
            builder.enableMultipleObjects()
        }

        return builder.build()
    }

    private fun convertObjects(
        objects: List<DetectedObject>,
        inputImage: InputImage
    ): ArrayList<ScanResult> {
        // Results follow the input list one for one and in the same order, and an empty list gives
        // an empty ArrayList.
        return ArrayList(objects.map { detectedObject ->
            val result = DetectionResult()
            result.trackingId = detectedObject.trackingId
            result.boundingBox = detectedObject.boundingBox

            // When rotationDegrees is a multiple of 180, the size is (width, height). Otherwise the two are
            // swapped. For example, a rotationDegrees of 90 gives Size(height, width).
            result.imageSize = if (inputImage.rotationDegrees % 180 == 0) {
                Size(inputImage.width, inputImage.height)
            } else {
                Size(inputImage.height, inputImage.width)
            }

            // Each ML Kit label is copied into a DetectionResult.Label as confidence, index and
            // text, keeping ML Kit's order.
            result.labels = detectedObject.labels.map { detectedLabel ->
                DetectionResult.Label(
                    detectedLabel.confidence,
                    detectedLabel.index,
                    detectedLabel.text
                )
            }

            return@map result
        })
    }

    private fun detectFromBitmap(bitmap: Bitmap, listener: ResultListener) {
        // Rotation 0 means convertObjects later reports imageSize as the bitmap's own width and
        // height.
        val inputImage = InputImage.fromBitmap(bitmap, 0)
        processInputImage(inputImage, listener)
    }

    private suspend fun processBitmapSync(bitmap: Bitmap): ArrayList<ScanResult> {
        val inputImage = InputImage.fromBitmap(bitmap, 0)
        return processMLKitInputImageSync(inputImage)
    }

    private fun processInputImage(inputImage: InputImage, listener: ResultListener) {
        // The listener passed in gets exactly one of success, error or cancel, not the one stored
        // in callback. In every case this call's detector is closed afterwards, and any exception
        // from close is swallowed.
        val detector = ObjectDetection.getClient(getObjectDetectorOptions(options))
        detector.process(inputImage)
            .addOnSuccessListener { detectedObjects ->
                listener.onResult(convertObjects(detectedObjects, inputImage))
                try { detector.close() } catch (ignore: Exception) {}
            }
            .addOnFailureListener { error ->
                listener.onError(error)
                try { detector.close() } catch (ignore: Exception) {}
            }
            .addOnCanceledListener {
                listener.onCancelled()
                try { detector.close() } catch (ignore: Exception) {}
            }
    }

    private suspend fun processMLKitInputImageSync(inputImage: InputImage): ArrayList<ScanResult> {
        // await suspends until the task completes, and a failed task rethrows its exception to the
        // caller of scan.
        val detectedObjects = getDetector().process(inputImage).asDeferred().await()
        return convertObjects(detectedObjects, inputImage)
    }

    private fun detectFromMap(map: Map<String, Any>, listener: ResultListener) {
        val inputImage = ImageLoader.toInputImage(map, context)

        // When ImageLoader returns null, this throws on the caller's thread before any detection
        // starts, so the listener receives no callback at all.
        if (inputImage != null) {
            processInputImage(inputImage, listener)
        } else {
            throw Exception("Imagem inválida!")
        }
    }

    private suspend fun processMapImageSync(map: Map<String, Any>): ArrayList<ScanResult> {
        val inputImage = ImageLoader.toInputImage(map, context)

        if (inputImage != null) {
            return processMLKitInputImageSync(inputImage)
        }

        // This is thrown out of the suspend scan the same way as a detection failure.
        throw Exception("Imagem inválida!")
    }

    override suspend fun scan(input: ScanInput): ArrayList<ScanResult> {
        return when (input.type) {
            // input.data must match input.type, or the cast fails with ClassCastException before
            // detection starts. The Map cast is unchecked, so only the map itself is checked here,
            // not its key or value types.
            InputType.MLKIT_INPUT_IMAGE -> processMLKitInputImageSync(input.data as InputImage)
            InputType.BITMAP -> processBitmapSync(input.data as Bitmap)
            InputType.MAP_IMAGE_DATA -> processMapImageSync(input.data as Map<String, Any>)
        }
    }

    override fun scan(image: ScanInput, listener: ResultListener) {
        when (image.type) {
            // This is the same dispatch as the suspend scan, but each branch ends in
            // processInputImage, so results arrive later on the listener rather than as a return
            // value.
            InputType.MLKIT_INPUT_IMAGE -> processInputImage(image.data as InputImage, listener)
            InputType.BITMAP -> detectFromBitmap(image.data as Bitmap, listener)
            InputType.MAP_IMAGE_DATA -> detectFromMap(image.data as Map<String, Any>, listener)
        }
    }
}
