/*
 * Runs ML Kit face detection and turns each detected face into a FaceResult with head angles, eye
 * and smile probabilities, bounding box and landmarks. The detector is built once from the app's
 * FaceDetectorOptions. The ScanInput type picks the InputImage, Bitmap or map path, and each path
 * ends by giving one InputImage to the detector. The suspend scan awaits the result list, while
 * the listener scan reports success, failure or cancellation to a ResultListener.
 */
package facedetection

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions as MlkitFaceDetectorOptions
import image.ImageLoader
import kotlinx.coroutines.tasks.asDeferred
import app.facedetection.FaceDetectorOptions
import models.FaceResult
import models.LandmarkResult
import reader.CropRect
import reader.Reader
import reader.ReaderCallback
import reader.ResultListener
import reader.ScanResult
import types.ReaderFormat

class FaceDetectorReader(
    private val context: Context,
    private var options: FaceDetectorOptions,
) : Reader {

    override var callback: ReaderCallback? = null
    override val type = ReaderFormat.FACE_DETECTION
    override var cropRect: CropRect? = null

    /**
     * Created once from the options given at construction and reused by every scan.
     */
    private var detector: FaceDetector = FaceDetection.getClient(buildDetectorOptions())

    private fun buildDetectorOptions(): MlkitFaceDetectorOptions {

        val builder = MlkitFaceDetectorOptions.Builder()


        // For each mode only the value 2 selects ML Kit's full setting, and any other value falls
        // back to fast or none; for example performanceMode 2 gives accurate, while 0 or 1 gives
        // fast.
        if (options.performanceMode == 2) {
            builder.setPerformanceMode(MlkitFaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
        } else {
            builder.setPerformanceMode(MlkitFaceDetectorOptions.PERFORMANCE_MODE_FAST)
        }


        if (options.contourMode == 2) {
            builder.setContourMode(MlkitFaceDetectorOptions.CONTOUR_MODE_ALL)
        } else {
            builder.setContourMode(MlkitFaceDetectorOptions.CONTOUR_MODE_NONE)
        }


        if (options.landmarkMode == 2) {
            builder.setLandmarkMode(MlkitFaceDetectorOptions.LANDMARK_MODE_ALL)
        } else {
            builder.setLandmarkMode(MlkitFaceDetectorOptions.LANDMARK_MODE_NONE)
        }


        if (options.classificationMode == 2) {
            builder.setClassificationMode(MlkitFaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        } else {
            builder.setClassificationMode(MlkitFaceDetectorOptions.CLASSIFICATION_MODE_NONE)
        }


        // Tracking is switched on by 1, not 2; any other value skips enableTracking.
        if (options.enableTracking == 1) {
            builder.enableTracking()
        }

        // Passed unchanged; ML Kit reads it as the smallest head width relative to the image
        // width.
        builder.setMinFaceSize(options.minFaceSize)

        return builder.build()
    }

    /**
     * Shared by the suspend and listener paths; keeps the input order with one FaceResult per
     * face, so no faces give an empty list.
     */
    fun toFaceResults(faces: List<Face>): ArrayList<ScanResult> {
        val faceResults = ArrayList<ScanResult>(faces.size)

        for (face in faces) {
            val euAngY = face.headEulerAngleY
            val euAngZ = face.headEulerAngleZ
            val euAngX = face.headEulerAngleX
            // ML Kit leaves these null when classification is off or a value could not be
            // computed; they become 0, so 0 covers both unknown and unlikely.
            val leftEyeOpen = face.leftEyeOpenProbability ?: 0f
            val rightEyeOpen = face.rightEyeOpenProbability ?: 0f
            val smiling = face.smilingProbability ?: 0f

            val boundingBox = face.boundingBox

            // Empty unless landmarks were enabled; each keeps ML Kit's landmark type code and its
            // position in image coordinates.
            val landmarks = face.allLandmarks.map { landmark ->
                LandmarkResult(
                    type = landmark.landmarkType,
                    x = landmark.position.x,
                    y = landmark.position.y
                )
            }.toMutableList()

            // Arguments are positional and must follow the FaceResult constructor order: angles Y,
            // Z, X, then left eye, right eye, smile, then box left, top, right, bottom.
            faceResults.add(
                FaceResult(
                    euAngY,
                    euAngZ,
                    euAngX,
                    leftEyeOpen,
                    rightEyeOpen,
                    smiling,
                    boundingBox.left,
                    boundingBox.top,
                    boundingBox.right,
                    boundingBox.bottom,
                    landmarks
                )
            )
        }

        return faceResults
    }

    private suspend fun processInputImage(image: InputImage): ArrayList<ScanResult> {
        val task: Task<List<Face>> = detector.process(image)
        // Suspends until the task ends; a failed task rethrows its exception here and a cancelled
        // one throws CancellationException.
        val faceList = task.asDeferred().await()
        return toFaceResults(faceList)
    }

    private suspend fun processBitmap(bitmap: Bitmap): ArrayList<ScanResult> {
        // Rotation is fixed at 0, so the bitmap must already be upright.
        val image = InputImage.fromBitmap(bitmap, 0)
        return processInputImage(image)
    }

    private suspend fun processMap(imageData: Map<String, Any>): ArrayList<ScanResult> {
        // A null from ImageLoader means the map could not be read, and it becomes a generic
        // Exception.
        val image = ImageLoader.toInputImage(imageData, context)
            ?: throw Exception("Imagem inválida!")

        return processInputImage(image)
    }

    private fun processWithListener(
        image: InputImage,
        listener: ResultListener
    ) {
        // Only one of the three listeners fires per task, and without an executor they run on the
        // main thread.
        detector.process(image)
            .addOnSuccessListener { faces ->
                listener.onResult(toFaceResults(faces))
            }
            .addOnFailureListener { e ->
                listener.onError(e)
            }
            .addOnCanceledListener {
                listener.onCancelled()
            }
    }

    private fun processBitmapWithListener(
        bitmap: Bitmap,
        listener: ResultListener
    ) {
        val image = InputImage.fromBitmap(bitmap, 0)
        processWithListener(image, listener)
    }

    private fun processMapWithListener(
        imageData: Map<String, Any>,
        listener: ResultListener
    ) {
        // An invalid image throws directly to the caller and does not go through
        // listener.onError.
        val image = ImageLoader.toInputImage(imageData, context)
            ?: throw Exception("Imagem inválida!")

        processWithListener(image, listener)
    }


    /**
     * These are unchecked casts. If input.data does not match input.type, a ClassCastException is
     * thrown.
     */
    override suspend fun scan(input: reader.ScanInput): ArrayList<ScanResult> =
        when (input.type) {
            types.InputType.MLKIT_INPUT_IMAGE -> processInputImage(input.data as InputImage)
            types.InputType.BITMAP -> processBitmap(input.data as Bitmap)
            types.InputType.MAP_IMAGE_DATA -> processMap(input.data as Map<String, Any>)
        }

    /**
     * Returns at once and delivers results later through the listener; data of the wrong type
     * throws ClassCastException here, before any listener call.
     */
    override fun scan(image: reader.ScanInput, listener: ResultListener) {
        when (image.type) {
            types.InputType.MLKIT_INPUT_IMAGE -> processWithListener(
                image.data as InputImage,
                listener
            )

            types.InputType.BITMAP -> processBitmapWithListener(image.data as Bitmap, listener)
            types.InputType.MAP_IMAGE_DATA -> processMapWithListener(
                image.data as Map<String, Any>,
                listener
            )
        }
    }
}
