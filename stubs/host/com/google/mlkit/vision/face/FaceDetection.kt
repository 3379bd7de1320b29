// Stand-in for ML Kit's face detection: OpenCV's frontal-face cascade (Debian's opencv-data).
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}
