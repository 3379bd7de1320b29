/*
 * One detected face for Dart: head angles, eye and smile probabilities, bounding-box edges and
 * landmarks, tagged FACE_DETECTION.
 */
package models

import reader.ScanResult
import types.ReaderFormat

class FaceResult(
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    val headEulerAngleX: Float,
    val leftEyeOpenProbability: Float,
    val rightEyeOpenProbability: Float,
    val smilingProbability: Float,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val landmarks: List<LandmarkResult>,
) : ScanResult() {
    override val resultType = ReaderFormat.FACE_DETECTION.value

    /**
     * The four separate edge fields are nested in a single boundingBox map, and each landmark
     * becomes its own map under landmarks.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
        "headEulerAngleY" to headEulerAngleY,
        "headEulerAngleZ" to headEulerAngleZ,
        "headEulerAngleX" to headEulerAngleX,
        "leftEyeOpenProbability" to leftEyeOpenProbability,
        "rightEyeOpenProbability" to rightEyeOpenProbability,
        "smilingProbability" to smilingProbability,
        "boundingBox" to mapOf("left" to left, "top" to top, "right" to right, "bottom" to bottom),
        "landmarks" to landmarks.map { it.toMap() },
    )
}
