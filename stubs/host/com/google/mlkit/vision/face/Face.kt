// Stand-in for ML Kit's Face: a frontal face box; angles are 0 for a frontal face, and the
// classifications and landmarks that no model gives here are null and empty.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(val boundingBox: Rect) {
    /**
     * Always 0 here, unlike ML Kit, which estimates the head pose.
     */
    val headEulerAngleX = 0f
    val headEulerAngleY = 0f
    val headEulerAngleZ = 0f
    val leftEyeOpenProbability: Float? = null
    val rightEyeOpenProbability: Float? = null
    val smilingProbability: Float? = null
    val allLandmarks: List<FaceLandmark> = emptyList()
}
