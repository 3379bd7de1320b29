/*
 * Labels images with the ML Kit image labeler. It accepts an ML Kit InputImage, a Bitmap or a map
 * of image data, and turns the last two into an InputImage first. The suspend scan awaits one
 * labeler, built lazily and shared, and returns the results. The listener scan builds a fresh
 * labeler for each call, reports success, error or cancellation to the listener, and then closes
 * it. Both paths map every label to an ImageLabelResult holding its index, text and confidence.
 */
package app.imagelabeling

import android.content.Context
import android.graphics.Bitmap
import app.imagelabeling.models.ImageLabelingArgs
import app.imagelabeling.models.ImageLabelResult
import reader.CropRect
import reader.Reader
import reader.ReaderCallback
import reader.ReaderOptions
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import types.ReaderFormat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import image.ImageLoader
import kotlinx.coroutines.tasks.asDeferred

class ImageLabelDetector(private val context: Context, private val imageLabelingArgs: ImageLabelingArgs) : Reader {
    override val type: ReaderFormat = ReaderFormat.IMAGE_LABELING
    override var callback: ReaderCallback? = null
    override var cropRect: CropRect? = null
    /**
     * Only stored and returned by the accessors below; no labeling step here reads it.
     */
    private var currentOptions: ReaderOptions? = null
    /**
     * The confidence threshold is fixed when the detector is built, and labels scoring below it
     * are never returned. This labeler, built on first use, serves the suspend scan; each listener
     * scan builds its own.
     */
    val labeler by lazy { buildLabeler() }

    /**
     * The threshold comes from the constructor arguments, so changing it needs a new detector.
     */
    private fun buildLabeler() = ImageLabeling.getClient(
        ImageLabelerOptions.Builder()
            .setConfidenceThreshold(imageLabelingArgs.confidenceThreshold)
            .build())

    fun getOptions(): ReaderOptions? {
        return this.currentOptions
    }
    fun setOptions(options: ReaderOptions) {
        this.currentOptions = options
    }

    /**
     * As a when expression it must be exhaustive, so these branches cover every InputType value. A
     * data object whose type does not match its tag fails the cast with ClassCastException.
     */
    override suspend fun scan(inputImage: ScanInput): ArrayList<ScanResult> {
        return when (inputImage.type) {
            InputType.MLKIT_INPUT_IMAGE -> processInputImageSync(inputImage.data as InputImage)
            InputType.BITMAP -> processBitmapSync(inputImage.data as Bitmap)
            InputType.MAP_IMAGE_DATA -> processMapImageDataSync(inputImage.data as Map<String, Any>)

        }
    }

    /**
     * Returns once processing starts, and the results arrive later through the listener callbacks.
     */
    override fun scan(image: ScanInput, listener: ResultListener) {
        when(image.type) {
            InputType.MLKIT_INPUT_IMAGE -> processInputImage(image.data as InputImage, listener)
            InputType.BITMAP -> processBitmap(image.data as Bitmap, listener)
            InputType.MAP_IMAGE_DATA -> processMapImageData(image.data as Map<String, Any>, listener)
        }
    }

    /**
     * Keeps the order ML Kit returns and gives one result per label, so no labels means an empty
     * list. The capacity is set up front to match the label count.
     */
    private fun mapLabels(labels: MutableList<ImageLabel>, inputImage: InputImage): ArrayList<ScanResult> {
        val results = ArrayList<ScanResult>(labels.size)

        for(label in labels) {
            results.add(
                ImageLabelResult(
                    index = label.index,
                    label = label.text,
                    confidence = label.confidence
                )
            )
        }
        return results
    }

    private fun processBitmap(bitmap: Bitmap, listener: ResultListener) {
        // A rotation of 0 treats the bitmap as already upright.
        val image = InputImage.fromBitmap(bitmap, 0)
        processInputImage(image, listener)
    }

    private suspend fun processBitmapSync(bitmap: Bitmap): ArrayList<ScanResult> {
        val image = InputImage.fromBitmap(bitmap, 0)
        return processInputImageSync(image)
    }

    /**
     * Each outcome notifies the listener first and then closes this call's labeler. Errors from
     * close are swallowed so that nothing is thrown after the listener runs.
     */
    private fun processInputImage(inputImage: InputImage, listener: ResultListener) {
        // A labeler built for this call can be closed after its outcome without touching the
        // shared lazy labeler used by the suspend scan.
        val labeler = buildLabeler()
        labeler.process(inputImage)
            .addOnSuccessListener { labels ->
            listener.onResult(
                mapLabels(labels, inputImage)
            )

            try {
                labeler.close()
            } catch (ignored: Exception) { }
        }
        .addOnFailureListener { e ->
            listener.onError(e)

            try {
                labeler.close()
            } catch (ignored: Exception) { }
        }
        .addOnCanceledListener {
            // Cancellation is reported as onCancelled, not as a failure.
            listener.onCancelled()

            try {
                labeler.close()
            } catch (ignored: Exception) { }
        }
    }

    private suspend fun processInputImageSync(inputImage: InputImage): ArrayList<ScanResult> {
        // asDeferred wraps the ML Kit Task, so await suspends until it completes and rethrows its
        // failure to the caller.
        val labels = labeler.process(inputImage).asDeferred()
        return mapLabels(labels.await(), inputImage)
    }

    private fun processMapImageData(mapImageData: Map<String, Any>, listener: ResultListener) {
        // An image that cannot be decoded throws here, synchronously, before any labeling starts,
        // so the listener's onError is not called for it.
        val image = ImageLoader.toInputImage(mapImageData, context) ?: throw Exception("Imagem inválida!")
        processInputImage(image, listener)
    }

    private suspend fun processMapImageDataSync(mapImageData: Map<String, Any>): ArrayList<ScanResult> {
        // Here the same failure surfaces as an exception from the suspend scan.
        val image = ImageLoader.toInputImage(mapImageData, context) ?: throw Exception("Imagem inválida!")
        return processInputImageSync(image)
    }

}
