// Stand-in for ML Kit's ObjectDetector: the prominent objects are the largest outer contours of the
// image's edges (OpenCV), biggest first; one object unless several were asked for. In stream mode
// each object gets a tracking id, as in ML Kit.
package com.google.mlkit.vision.objects

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.internal.VisionClient
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class ObjectDetector(private val options: ObjectDetectorOptionsBase) : VisionClient<List<DetectedObject>>() {

    override fun detect(bitmap: Bitmap): List<DetectedObject> {
        val gray = Mat()
        Utils.bitmapToMat(bitmap, gray)
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
        Imgproc.Canny(gray, gray, 50.0, 150.0)
        Imgproc.dilate(gray, gray, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0)))
        val contours = ArrayList<MatOfPoint>()
        Imgproc.findContours(gray, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        val minArea = bitmap.width * bitmap.height * 0.01
        val boxes = contours.map { Imgproc.boundingRect(it) }.filter { it.area() >= minArea }.sortedByDescending { it.area() }
        val kept = if (options.multipleObjects) boxes.take(MAX_OBJECTS) else boxes.take(1)
        return kept.mapIndexed { i, r ->
            DetectedObject(
                Rect(r.x, r.y, r.x + r.width, r.y + r.height),
                if (options.detectorMode == ObjectDetectorOptionsBase.STREAM_MODE) i else null,
            )
        }
    }

    private companion object {
        const val MAX_OBJECTS = 5
    }
}
