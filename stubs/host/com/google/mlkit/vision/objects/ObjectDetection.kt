// Stand-in for ML Kit's object detection: prominent regions found with OpenCV, without labels.
package com.google.mlkit.vision.objects

object ObjectDetection {
    @JvmStatic
    fun getClient(options: ObjectDetectorOptionsBase) = ObjectDetector(options)
}
