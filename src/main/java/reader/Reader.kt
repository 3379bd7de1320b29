/*
 * Defines the contract every vision reader shares, plus the factory that builds one from an
 * analysis kind and the Dart options. create picks the reader class from ReaderFormat and parses
 * the options with that reader's own argument class. It then sets the crop rectangle, so every
 * reader starts with the caller's crop, or with null for the whole frame. A scan either suspends
 * and returns its results, or reports them to a ResultListener.
 */
package reader

import android.content.Context
import app.barcode.BarcodeReader
import app.facedetection.FaceDetectorOptions
import app.imagelabeling.ImageLabelDetector
import app.imagelabeling.models.ImageLabelingArgs
import app.objectdetection.ObjectDetectorReader
import app.ribbon.ContourRibbonDetector
import app.text.TextRecognitionReader
import facedetection.FaceDetectorReader
import ml.model.DetectorOptions
import mlkit.plugin.models.DetectorArgs
import model.FlagList
import types.ReaderFormat

/** One vision reader: scans a [ScanInput] either suspending or through a [ResultListener]. */
interface Reader {
    val type: ReaderFormat
    var callback: ReaderCallback?

    /** Part of the frame to scan; null scans the whole frame. */
    var cropRect: CropRect?

    suspend fun scan(input: ScanInput): ArrayList<ScanResult>

    /**
     * Reports through the listener instead of returning, so the caller gets exactly one of its
     * three callbacks.
     */
    fun scan(input: ScanInput, listener: ResultListener)

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun create(context: Context, type: ReaderFormat, args: Map<String, Any?>?, rect: CropRect?): Reader {
            // The cast is unchecked, so a map that contains null values still reaches the option
            // parsers.
            val options = args as Map<String, Any>?
            val reader = when (type) {
                ReaderFormat.BARCODE_SCAN -> BarcodeReader(context, FlagList.fromMap(options))
                ReaderFormat.OBJECT_DETECTION -> ObjectDetectorReader(context, DetectorOptions.fromMap(options))
                // Face options are the one parser given args as received, without the cast.
                ReaderFormat.FACE_DETECTION -> FaceDetectorReader(context, FaceDetectorOptions.fromMap(args))
                // Text recognition takes no options, so args is ignored for it.
                ReaderFormat.TEXT_RECOGNITION -> TextRecognitionReader(context)
                ReaderFormat.IMAGE_LABELING -> ImageLabelDetector(context, ImageLabelingArgs.fromMap(options))
                // This kind builds the contour-based detector, not ColorRibbonDetector.
                ReaderFormat.COR_RIBBON_DETECTION -> ContourRibbonDetector(context, DetectorArgs.fromMap(options))
            }
            reader.cropRect = rect
            return reader
        }
    }
}
