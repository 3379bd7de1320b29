// Stand-in for ML Kit's FaceDetector: OpenCV's frontal-face Haar cascade finds the face boxes. No
// landmark, contour or classification model can be had here, so those stay empty.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.internal.VisionClient
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

class FaceDetector(private val options: FaceDetectorOptions) : VisionClient<List<Face>>() {

    override fun detect(bitmap: Bitmap): List<Face> {
        val gray = Mat()
        Utils.bitmapToMat(bitmap, gray)
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.equalizeHist(gray, gray)
        val minSide = options.minFaceSize * bitmap.width.toDouble()
        val faces = MatOfRect()
        CascadeClassifier(CASCADE).detectMultiScale(gray, faces, 1.1, 5, 0, Size(minSide, minSide), Size())
        return faces.toArray().map { Face(Rect(it.x, it.y, it.x + it.width, it.y + it.height)) }
    }

    private companion object {
        const val CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
    }
}
